/*
 * Shows the settings screen, where two buttons open agreement pages in WebActivity and a third
 * logs the user out. Logout makes a server call. On success it unbinds the push alias for the
 * stored phone, clears the stored token and phone, opens LoginActivity, broadcasts LogoutEvent and
 * closes this screen. On failure it only hides the loading dialog and shows the error text.
 */
package com.valleto.voicemountain.mine

import android.graphics.Color
import android.text.TextUtils
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.event.LogoutEvent
import com.valleto.voicemountain.login.LoginActivity
import com.valleto.voicemountain.push.PushUtils
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.SpProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.web.WebActivity
import kotlinx.android.synthetic.main.activity_setting.*
import org.greenrobot.eventbus.EventBus

class SettingActivity : BaseActivity() {
    override fun afterCreate() {
        super.afterCreate()
        setTitle("设置", Color.parseColor("#FFFFFF"))
        btn_protocol.setOnClickListener {
            startActivity(WebActivity.createIntent(this, "https://h5.app.example/h5/serviceAgreement/", "服务协议"))
        }
        btn_privacy.setOnClickListener {
            startActivity(WebActivity.createIntent(this, "https://h5.app.example/h5/privacyagreement/", "隐私政策"))
        }
        btn_logout.setOnClickListener { exit() }
    }

    private fun exit() {
        // The loading dialog stays up for the whole request and is hidden in both the success and
        // error callbacks.
        showDialogLoading()
        addDisposable(DataProvider.dataService.logout()
            .compose(RxStreamUtils.apply())
            .subscribe(
                {
                    hideDialogLoading()
                    // The phone has to be read before it is overwritten below, or the push alias
                    // could not be unbound.
                    val phone = SpProvider.spUtils.getString("phone")
                    if (!TextUtils.isEmpty(phone)) {
                        // TextUtils.isEmpty is true for null too, so the non-null assertion runs
                        // only on a non-empty value.
                        PushUtils.unBindAlias(this, phone!!)
                    }
                    SpProvider.spUtils.putString("token", "")
                    SpProvider.spUtils.putString("phone", "")
                    startActivity(LoginActivity.createIntent(this))
                    // Other screens subscribed to LogoutEvent on the default EventBus can react to
                    // the logout.
                    EventBus.getDefault().post(LogoutEvent())
                    finish()
                },
                {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }
            ))
    }

    override fun getContentViewId() = R.layout.activity_setting
}
