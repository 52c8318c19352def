/*
 * Resets a forgotten password in two steps. The code button asks the data service to send a
 * verification code to the entered number. Once that call succeeds, it starts a 60-second
 * countdown that keeps the button disabled. The submit button validates the number, the code and
 * both password fields, then sends them with MD5-hashed passwords and closes the screen on
 * success. Both network calls show a loading dialog that is hidden on success and on error, and
 * errors appear as toasts.
 */
package com.valleto.voicemountain.login

import android.graphics.Color
import android.text.TextUtils
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.request.BasePhoneRequest
import com.valleto.voicemountain.bean.request.RegisterRequest
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.utils.DigestUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_reset_pwd.*
import java.util.concurrent.TimeUnit

class ResetPwdActivity : BaseActivity() {

    /**
     * Length of the resend lock in seconds; countDown uses it both as the number of ticks to take
     * and to compute the seconds left.
     */
    private val mCountDown = 60

    override fun getContentViewId(): Int {
        return R.layout.activity_reset_pwd
    }

    override fun afterCreate() {
        super.afterCreate()
        setTitle("重置密码", Color.parseColor("#FFFFFF"))
        btn_submit.setOnClickListener { resetPwd() }
        btn_code.setOnClickListener { codeSend() }
    }

    private fun codeSend() {
        val number = et_number.text.toString()
        if (TextUtils.isEmpty(number)) {
            MToast.showShort("请输入手机号")
            return
        }
        showDialogLoading("发送中...")
        val request = BasePhoneRequest()
        request.userNo = number

        addDisposable(DataProvider.getDataService()
                .resetPwdCode(request)
                .compose(RxStreamUtils.apply())
                .subscribe(Consumer { message ->
                    hideDialogLoading()
                    // The countdown starts only after the server accepts the request, so a failed
                    // send leaves the button usable.
                    countDown()
                }, Consumer {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }))

    }

    private fun countDown() {
        // interval(0, 1s) emits 0 at once, then 1, 2, and so on. take(60) keeps 0 to 59, and the
        // map turns them into 59 down to 0: tick 0 shows 59, and tick 59 yields 0, which
        // re-enables the button about 59 seconds after the send.
        addDisposable(Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(mCountDown.toLong())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { aLong -> mCountDown - aLong - 1 }
                .subscribe(Consumer { aLong ->
                    if (aLong == 0L) {
                        btn_code.isEnabled = true
                        btn_code.text = "获取验证码"
                        btn_code.setTextColor(Color.parseColor("#181818"))
                        btn_code.setBackgroundResource(R.drawable.cor_14_solid_ffe300)
                    } else {
                        btn_code.isEnabled = false
                        btn_code.text = aLong.toString() + "秒后重发"
                        btn_code.setTextColor(Color.parseColor("#FFFFFF"))
                        btn_code.setBackgroundResource(R.drawable.cor_14_solid_e1e1e1)
                    }
                }, Consumer { throwable ->
                    MToast.showShort(this@ResetPwdActivity, throwable.message)
                    // On a stream error the button returns to the same enabled look it gets when
                    // the count reaches zero.
                    btn_code.isEnabled = true
                    btn_code.text = "获取验证码"
                    btn_code.setTextColor(Color.parseColor("#181818"))
                    btn_code.setBackgroundResource(R.drawable.cor_14_solid_ffe300)
                }))
    }

    private fun resetPwd() {
        val number = et_number.text.toString()
        if (TextUtils.isEmpty(number)) {
            MToast.showShort("请输入手机号")
            return
        }
        val code = et_code.text.toString()
        if (TextUtils.isEmpty(code)) {
            MToast.showShort("请输入验证码")
            return
        }

        val pwd = et_pwd.text.toString()
        if (TextUtils.isEmpty(pwd)) {
            MToast.showShort("请输入密码")
            return
        }

        // Passwords shorter than six characters are refused. The checks run in this order, and the
        // first failing one returns with its own message.
        if (pwd.length < 6) {
            MToast.showShort("密码格式不正确，请重新输入")
            return
        }

        val confirmPwd = et_confirm_pwd.text.toString()
        if (TextUtils.isEmpty(confirmPwd)) {
            MToast.showShort("请输入确认密码")
            return
        }
        if (pwd != confirmPwd) {
            MToast.showShort("两次密码输入不一致，请重新输入")
            return
        }
        showDialogLoading()

        val request = RegisterRequest()
        request.userNo = number
        request.smsCode = code
        request.password = DigestUtils.md5Encode(pwd)
        // Each field is hashed separately, so after the equality check above the server receives
        // two equal MD5 strings in the same format the login screen sends.
        request.passwordConfirm = DigestUtils.md5Encode(confirmPwd)
        addDisposable(DataProvider.getDataService()
                .resetPwd(request)
                .compose(RxStreamUtils.apply())
                .subscribe(Consumer { message ->
                    hideDialogLoading()
                    MToast.show("重置成功", 0)
                    // finish() returns the user to whatever screen started this one.
                    finish()
                }, Consumer {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }))
    }
}
