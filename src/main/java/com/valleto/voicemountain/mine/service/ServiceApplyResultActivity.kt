package com.valleto.voicemountain.mine.service

import android.graphics.Color

import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity

class ServiceApplyResultActivity : BaseActivity() {
    override fun getContentViewId(): Int {
        return R.layout.activity_service_apply_result
    }

    override fun afterCreate() {
        super.afterCreate()
        // The title text is white and is set after the base setup in super.afterCreate().
        setTitle("个体工商户", Color.parseColor("#FFFFFF"))
        loadData()
    }

    private fun loadData() {

    }
}
