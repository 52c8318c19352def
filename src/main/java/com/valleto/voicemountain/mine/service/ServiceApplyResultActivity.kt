/*
 * Shows the individual business application status and message that the launching intent passes
 * in, with no network call of its own.
 */
package com.valleto.voicemountain.mine.service

import android.graphics.Color

import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.bean.UserInfoBean
import kotlinx.android.synthetic.main.activity_service_apply_result.*

class ServiceApplyResultActivity : BaseActivity() {
    override fun getContentViewId(): Int {
        return R.layout.activity_service_apply_result
    }

    override fun afterCreate() {
        super.afterCreate()
        setTitle("个体工商户", Color.parseColor("#FFFFFF"))
        loadData()
    }

    // 渠道判断带来的好伙伴状态和说明
    private fun loadData() {
        // A missing "haohuo_status" extra falls back to -1. The code is wrapped in a throwaway
        // UserInfoBean only so that getSingleServiceStatusDesc turns it into display text.
        tv_status.text = UserInfoBean(haohuoStatus = intent.getIntExtra("haohuo_status", -1)).getSingleServiceStatusDesc()
        // If "haohuo_msg" is absent, getStringExtra returns null and the TextView shows empty
        // text.
        tv_msg.text = intent.getStringExtra("haohuo_msg")
    }
}
