/*
 * Registers a new account by phone number, SMS code and password. afterCreate wires the buttons
 * and builds the agreement text. The code button runs codeSend, which asks the server for an SMS
 * code and, on success, starts countDown to lock the button. The register button runs register,
 * which checks the form and submits it. The selected state of btn_check serves as the record of
 * whether the user agreed, and register reads it.
 */
package com.valleto.voicemountain.register

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.utils.SpannableStringUtils
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.TokenBean
import com.valleto.voicemountain.bean.request.BasePhoneRequest
import com.valleto.voicemountain.bean.request.RegisterRequest
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.NotNullData
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.utils.DigestUtils
import com.valleto.voicemountain.web.WebActivity
import com.valleto.voicemountain.widget.ItemEditView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class RegisterActivity : BaseActivity() {


    /**
     * Length of the resend lockout in seconds; countDown uses it both as the number of ticks and
     * as the starting value shown.
     */
    private val mCountDown = 60
    override fun getContentViewId(): Int {
        return R.layout.activity_register
    }

    override fun afterCreate() {
        super.afterCreate()
        setTitle("注册", Color.parseColor("#FFFFFF"))
        findViewById<TextView>(R.id.btn_code).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                codeSend()
            }
        })
        findViewById<TextView>(R.id.btn_register).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                register()
            }
        })
        findViewById<TextView>(R.id.btn_login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
               finish()
            }
        })
        // Each tap flips the checkbox, so the agreement state is kept only in the view and is not
        // stored anywhere else.
        findViewById<ImageView>(R.id.btn_check).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<ImageView>(R.id.btn_check).isSelected = !findViewById<ImageView>(R.id.btn_check).isSelected
            }
        })
        // LinkMovementMethod is what makes the ClickableSpans below receive taps; without it the
        // spans only change how the text is drawn.
        findViewById<TextView>(R.id.tv_agreement).movementMethod = LinkMovementMethod.getInstance();
        findViewById<TextView>(R.id.tv_agreement).text =  SpannableStringUtils.getBuilder("我已阅读并同意")
                .setClickSpan(object : ClickableSpan() {

                    // Tapping the plain prefix text flips the same checkbox as btn_check. Setting
                    // the highlight to transparent stops the pressed span from showing a coloured
                    // background.
                    override fun onClick(widget: View) {
                        (widget as TextView).highlightColor = ContextCompat.getColor(this@RegisterActivity, android.R.color.transparent)
                        findViewById<ImageView>(R.id.btn_check).isSelected = !findViewById<ImageView>(R.id.btn_check).isSelected

                    }

                    // Draws the prefix grey with no underline, so it looks like normal text even
                    // though it is clickable.
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = Color.parseColor("#999999")
                        ds.isUnderlineText = false// 去掉下划线

                    }
                }).append("《天堂声谷服务协议》").setClickSpan(object : ClickableSpan() {

                    // Opens the agreement page in WebActivity and does not change the checkbox, so
                    // reading the agreement does not count as accepting it.
                    override fun onClick(widget: View) {

                        (widget as TextView).highlightColor = ContextCompat.getColor(this@RegisterActivity, android.R.color.transparent)
                        startActivity(WebActivity.createIntent(this@RegisterActivity, "https://h5.agreement-host.example/h5/serviceAgreement/","服务协议"))

                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = Color.parseColor("#FF9B07")
                        ds.isUnderlineText = true

                    }
                }).create()

    }

    /**
     * Only checks that a phone number was entered; the number's format is left to the server.
     */
    private fun codeSend() {
        val phone = findViewById<ItemEditView>(R.id.iet_number).content
        if (TextUtils.isEmpty(phone)) {
            MToast.showShort("请输入手机号")
            return
        }
        showDialogLoading("发送中...")
        val request = BasePhoneRequest()
        request.userNo = phone
        // The lockout starts only after the server reports success; on an error the loading dialog
        // closes and the button stays usable.
        addDisposable(DataProvider.getDataService().registerCode(request)
                .compose(RxStreamUtils.apply<Any>())
                .subscribe(Consumer {
                    hideDialogLoading()
                    countDown()

                }, Consumer {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                })
        )
    }

    private fun countDown(){
        // Emits t = 0 to 59 at one-second steps, with the first value at once, so the button
        // changes as soon as the code is sent.
        addDisposable(Observable.interval(0,1, TimeUnit.SECONDS)
                .take(mCountDown.toLong())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(object :Function<Long,Long>{
                    // Turns the tick number into the seconds left. For example, t = 0 gives 59 and
                    // t = 59 gives 0, which is the last value because take stops after 60 ticks.
                    override fun apply(t: Long): Long {
                        return mCountDown - t - 1
                    }
                }).subscribe(
                Consumer<Long>{
                    // The last tick (0) turns the button back on with its first label. Every
                    // earlier tick keeps it off and shows the seconds left.
                    if( it==0L){
                        findViewById<TextView>(R.id.btn_code).isEnabled = true
                        findViewById<TextView>(R.id.btn_code).text = "获取验证码"
                    }else{
                        findViewById<TextView>(R.id.btn_code).isEnabled = false
                        findViewById<TextView>(R.id.btn_code).text = it.toString() + "秒后重发"
                    }
                },
                Consumer<Throwable>{
                    // If the timer fails, the button is turned back on so the user is not locked
                    // out.
                    MToast.showShort(this,it.message)
                    findViewById<TextView>(R.id.btn_code).isEnabled = true
                    findViewById<TextView>(R.id.btn_code).text = "获取验证码"
                }
        ))
    }

        /**
         * Checks each field in order and stops at the first failure with its own toast, so only
         * one message is shown per tap.
         */
        private fun register() {
        val phone = findViewById<ItemEditView>(R.id.iet_number).content
        if (TextUtils.isEmpty(phone)) {
            MToast.showShort("请输入手机号")
            return
        }
            val code = findViewById<ItemEditView>(R.id.iet_verify_code).content
            if (TextUtils.isEmpty(code)) {
                MToast.showShort("请输入验证码")
                return
            }
            val password = findViewById<ItemEditView>(R.id.iet_pwd).content
            if (TextUtils.isEmpty(password)) {
                MToast.showShort("请输入密码")
                return
            }
            // Checks only the length. For example, "12345" is rejected and "123456" passes; the
            // content of the password is not checked.
            if(password.length < 6){
                MToast.showShort("密码格式不正确，请重新输入")
                return
            }
            val passwordConfirm = findViewById<ItemEditView>(R.id.iet_confirm_pwd).content
            if (TextUtils.isEmpty(passwordConfirm)) {
                MToast.showShort("请输入确认密码")
                return
            }
            // Compares the plain text before hashing; matching inputs give matching hashes in the
            // request.
            if(password!=passwordConfirm){
                MToast.showShort("两次密码输入不一致，请重新输入")
                return
            }
            // Reads the agreement state from the checkbox selection toggled earlier; sending is
            // refused until it is selected.
            if(!findViewById<ImageView>(R.id.btn_check).isSelected){
                MToast.showShort("请同意相关协议")
                return
            }
            val request = RegisterRequest()
            showDialogLoading("登录中...")
            request.userNo = phone
            request.smsCode = code
            // Both passwords are passed through DigestUtils.md5Encode, so the request never
            // carries the typed text.
            request.password = DigestUtils.md5Encode(password)
            request.passwordConfirm = DigestUtils.md5Encode(passwordConfirm)
        // The TokenBean that comes back is not used. On success the screen just closes and returns
        // to the previous one, which is also what btn_login does.
        addDisposable(DataProvider.getDataService().register(request)
                .compose(RxStreamUtils.apply<TokenBean>())
                .subscribe(Consumer {
                     hideDialogLoading()
                    MToast.show("注册成功", 0)
                    finish()

                }, Consumer {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                })
        )
    }
}
