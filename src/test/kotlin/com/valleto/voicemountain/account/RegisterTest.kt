/*
 * Tests the registration screen, reached through the login screen's register button, against the
 * host's server. The cases are a full registration using the code the server recorded, the order
 * of the client-side checks, a wrong code answered by the server, and the two clickable spans of
 * the agreement text. Each test keeps its screen controller so the @After step can end the screen
 * and its resend countdown before the next test. freshPhone adds a random eight-digit part to 139,
 * so each registration uses a number the server has not seen.
 */
package com.valleto.voicemountain.account

import android.text.Spanned
import android.view.View
import android.text.style.ClickableSpan
import com.valleto.voicemountain.R
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.lastToast
import com.valleto.voicemountain.launch
import com.valleto.voicemountain.login
import com.valleto.voicemountain.login.LoginActivity
import com.valleto.voicemountain.nextStarted
import com.valleto.voicemountain.register.RegisterActivity
import com.valleto.voicemountain.webPage
import kotlinx.android.synthetic.main.activity_register.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import kotlin.random.Random

/** A phone number no account has yet. */
fun freshPhone() = "139" + (10000000 + Random.nextInt(90000000))

@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    /** The screen a test opened; left after each test, which ends its countdown (else it ticks into the next test). */
    private var screen: ActivityController<RegisterActivity>? = null

    // Runs pause, stop and destroy in the order an activity normally ends. screen is null when a
    // test never opened one, and the safe calls then do nothing.
    @After
    fun leaveScreen() {
        screen?.pause()?.stop()?.destroy()
    }

    private fun openRegister(): RegisterActivity {
        Host.start()
        val login = launch(LoginActivity::class.java).get()
        login.findViewById<View>(R.id.btn_register).performClick()
        // Records the controller in screen before returning the activity, so leaveScreen can end
        // it.
        return launch(RegisterActivity::class.java, nextStarted(login)).also { screen = it }.get()
    }

    /** Types the phone, asks for the code and waits for the countdown to start. */
    private fun RegisterActivity.getCode(phone: String) {
        iet_number.content = phone
        btn_code.performClick()
        Host.waitFor { !btn_code.isEnabled }
        // This label right after the request shows the countdown started from its first tick.
        assertEquals("59秒后重发", btn_code.text.toString())
    }

    // confirm defaults to pwd, so a call that gives only a code fills two matching passwords.
    private fun RegisterActivity.fill(code: String, pwd: String = "abc123", confirm: String = pwd) {
        iet_verify_code.content = code
        iet_pwd.content = pwd
        iet_confirm_pwd.content = confirm
    }

    @Test
    fun registerWithThePrintedCodeReturnsToLogin() {
        val phone = freshPhone()
        val register = openRegister()
        register.getCode(phone)
        // Types the code the server recorded for this phone, so no message has to be read.
        register.fill(Host.server.sentCode(phone)!!)
        // Ticks the agreement box, the last check before the request is sent.
        register.btn_check.performClick()
        register.btn_register.performClick()
        Host.waitFor { register.isFinishing }
        assertEquals("注册成功", lastToast())
        assertNotNull(Host.server.state { userByPhone(phone) })
        login(phone, "abc123")
    }

    @Test
    fun eachCheckShowsItsMessage() {
        val r = openRegister()
        val shown = ArrayList<String?>()
        // Each tap records the newest toast, so shown holds one message per attempt in the order
        // the checks fail.
        fun tap() { r.btn_register.performClick(); shown += lastToast() }
        // Asking for a code with no phone gives the same empty-phone message as the first register
        // tap.
        r.btn_code.performClick(); shown += lastToast()
        tap()
        r.iet_number.content = freshPhone(); tap()
        r.fill("123456", ""); tap()
        // A five-character password passes the empty check but fails the format check that follows
        // it.
        r.fill("123456", "abc12"); tap()
        r.fill("123456", "abc123", ""); tap()
        r.fill("123456", "abc123", "abc124"); tap()
        // With every field valid and the box still unticked, only the agreement message is left.
        r.fill("123456"); tap()
        assertEquals(listOf("请输入手机号", "请输入手机号", "请输入验证码", "请输入密码", "密码格式不正确，请重新输入",
            "请输入确认密码", "两次密码输入不一致，请重新输入", "请同意相关协议"), shown)
        assertFalse(r.isFinishing)
    }

    @Test
    fun wrongCodeShowsTheServersMessage() {
        val phone = freshPhone()
        val register = openRegister()
        register.getCode(phone)
        // Picks whichever of two fixed codes differs from the one sent, so the typed code is wrong
        // in every run.
        register.fill(if (Host.server.sentCode(phone) == "111111") "222222" else "111111")
        register.btn_check.performClick()
        register.btn_register.performClick()
        Host.waitFor { lastToast() == "验证码错误" }
        assertFalse(register.isFinishing)
        assertEquals(null, Host.server.state { userByPhone(phone) })
    }

    @Test
    fun agreementTextTicksTheBoxAndItsLinkOpensTheAgreement() {
        val r = openRegister()
        // Collects the agreement text's ClickableSpans in text order. The test expects the first
        // span to tick the box and the second to open the service agreement.
        val spans = (r.tv_agreement.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        spans[0].onClick(r.tv_agreement)
        assertTrue(r.btn_check.isSelected)
        spans[1].onClick(r.tv_agreement)
        // Compares the title and address pair that webPage reads from the intent the second span
        // started.
        assertEquals("服务协议" to "https://h5.agreement-host.example/h5/serviceAgreement/", webPage(nextStarted(r)))
    }
}
