/*
 * Signs a user in with a phone number and password. The login button checks that both fields are
 * non-empty, then sends the number and an MD5 hash of the password to the data service. When the
 * response carries a token, it saves the token and phone to shared storage, posts a LoginEvent on
 * the default EventBus, opens MainActivity and closes itself. The register and forgot-password
 * buttons open their own screens.
 */
package com.valleto.voicemountain.login

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import com.valleto.voicemountain.MainActivity
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.request.LoginRequest
import com.valleto.voicemountain.event.LoginEvent
import com.valleto.voicemountain.register.RegisterActivity
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.SpProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.utils.DigestUtils
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.EventBus

class LoginActivity : BaseActivity() {

    companion object {
        /**
         * With FLAG_ACTIVITY_CLEAR_TOP, if a LoginActivity is already in the task, the activities
         * above it are closed and that instance comes forward.
         */
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return intent
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_login
    }

    override fun afterCreate() {
        super.afterCreate()

        setTitle("登录", Color.parseColor("#FFFFFF"))
        btn_login.setOnClickListener { login() }
        btn_register.setOnClickListener { startActivity(Intent(this@LoginActivity, RegisterActivity::class.java)) }
        btn_forget_pwd.setOnClickListener { startActivity(Intent(this@LoginActivity, ResetPwdActivity::class.java)) }
    }

    private fun login() {
        val phone = iet_number.content
        if (TextUtils.isEmpty(phone)) {
            MToast.showShort("请输入手机号")
            return
        }
        val pwd = iet_pwd.content
        if (TextUtils.isEmpty(pwd)) {
            MToast.showShort("请输入密码")
            return
        }
        val request = LoginRequest()
        showDialogLoading("登录中...")

        request.userNo = phone
        // Only the MD5 hash of the password leaves this screen; the reset screen hashes passwords
        // the same way, so both must keep using the same digest.
        request.password = DigestUtils.md5Encode(pwd)

        addDisposable(DataProvider.getDataService().login(request)
                .compose(RxStreamUtils.apply())
                .subscribe(Consumer {
                    // The success steps run only when the response holds a non-null t; the token
                    // is stored before MainActivity starts, and finish() drops this screen from
                    // the back stack.
                    it?.t?.let { tokenBean ->
                        hideDialogLoading()
                        MToast.show("登录成功", 0)
                        SpProvider.spUtils.putString("token", tokenBean.token)
                        SpProvider.spUtils.putString("phone", phone)
                        EventBus.getDefault().post(LoginEvent())
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    }
                }, Consumer {
                    // Any error from the stream hides the loading dialog and shows the throwable's
                    // message.
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                })
        )

    }
}
