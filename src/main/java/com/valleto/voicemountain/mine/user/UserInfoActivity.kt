/*
 * Shows the user's avatar, nickname and edit buttons, loading them again from the userInfo service
 * each time the screen resumes. onResume calls loadUserData. That method shows a loading dialog,
 * subscribes through RxStreamUtils.apply, and passes a non-null body to fillUserData, which binds
 * the views and points the buttons at the edit screens.
 */
package com.valleto.voicemountain.mine.user

import android.content.Intent
import android.graphics.Color

import com.bumptech.glide.Glide
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.UserInfoBean
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.widget.GlideCircleTransform

import kotlinx.android.synthetic.main.activtiy_user_info.*

class UserInfoActivity : BaseActivity() {

    override fun afterCreate() {
        super.afterCreate()
        setTitle("谷民档案", Color.parseColor("#FFFFFF"))
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than once in afterCreate lets changes saved in UserInfoEditActivity
        // appear when the user comes back.
        loadUserData()
    }

    private fun loadUserData() {
        showDialogLoading()
        addDisposable(DataProvider.dataService.userInfo().compose(RxStreamUtils.apply())
            .subscribe({
                hideDialogLoading()
                if (it != null) {
                    // If t is null, the callback ends after the dialog is hidden, and the views
                    // keep their previous contents.
                    val user = it.t ?: return@subscribe
                    fillUserData(user)
                }
            }, {
                hideDialogLoading()
                MToast.showShort(it?.message)
            }))
    }

    private fun fillUserData(infoBean: UserInfoBean) {
        Glide.with(this).load(infoBean.photoUrl).transform(GlideCircleTransform(this))
            .into(iv_avatar)
        tv_name.text = infoBean.nickname
        // Each load sets the listeners again, so they pass the latest infoBean. The boolean picks
        // avatar mode (true) or nickname mode (false).
        btn_name.setOnClickListener {
            startActivity(UserInfoEditActivity.createIntent(this, infoBean, false))
        }
        btn_avatar.setOnClickListener {
            startActivity(UserInfoEditActivity.createIntent(this, infoBean, true))
        }
        btn_tag.setOnClickListener { startActivity(Intent(this, UserLabelEditActivity::class.java)) }
    }

    override fun getContentViewId(): Int {
        return R.layout.activtiy_user_info
    }
}
