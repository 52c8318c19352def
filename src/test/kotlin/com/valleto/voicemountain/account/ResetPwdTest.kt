/*
 * Tests the password-reset screen, opened from the login screen's forgot-password button. One test
 * resets the password with the code the server recorded, then tries logging in with the old and
 * the new password. The other checks the order of the form's validation toasts. The account is
 * created directly in server state, and tryLogin opens a fresh login screen with a blank token for
 * each attempt. The controller kept in screen lets @After end the resend countdown so it does not
 * carry into the next test.
 */
package com.valleto.voicemountain.account

import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.lastToast
import com.valleto.voicemountain.launch
import com.valleto.voicemountain.login.LoginActivity
import com.valleto.voicemountain.login.ResetPwdActivity
import com.valleto.voicemountain.nextStarted
import com.valleto.voicemountain.service.SpProvider
import com.valleto.voicemountain.utils.DigestUtils
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_reset_pwd.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResetPwdTest {

    /** The screen a test opened; left after each test, which ends its countdown (else it ticks into the next test). */
    private var screen: ActivityController<ResetPwdActivity>? = null

    @After
    fun leaveScreen() {
        screen?.pause()?.stop()?.destroy()
    }

    private fun openReset(): ResetPwdActivity {
        Host.start()
        val login = launch(LoginActivity::class.java).get()
        login.btn_forget_pwd.performClick()
        return launch(ResetPwdActivity::class.java, nextStarted(login)).also { screen = it }.get()
    }

    /** Logs in on the login screen; returns the toast it ends with. */
    private fun tryLogin(phone: String, pwd: String): String? {
        // Clears any token an earlier attempt stored, so each attempt starts logged out.
        SpProvider.spUtils.putString("token", "")
        val login = launch(LoginActivity::class.java).get()
        login.iet_number.content = phone
        login.iet_pwd.content = pwd
        // Counts toasts before the click, so the wait ends on a new toast even when its text
        // equals the previous one.
        val toasts = ShadowToast.shownToastCount()
        login.btn_login.performClick()
        Host.waitFor { ShadowToast.shownToastCount() > toasts }
        return lastToast()
    }

    @Test
    fun newPasswordLogsInAndTheOldOneDoesNot() {
        val phone = freshPhone()
        // Creates the account in server state with the md5 hash of old111 as its password, so the
        // old password is known before the reset.
        Host.start().state { newUser(phone, DigestUtils.md5Encode("old111"), null) }
        val reset = openReset()
        reset.et_number.setText(phone)
        reset.btn_code.performClick()
        Host.waitFor { !reset.btn_code.isEnabled }
        assertEquals("59秒后重发", reset.btn_code.text.toString())
        reset.et_code.setText(Host.server.sentCode(phone))
        reset.et_pwd.setText("new222")
        reset.et_confirm_pwd.setText("new222")
        reset.btn_submit.performClick()
        Host.waitFor { reset.isFinishing }
        assertEquals("重置成功", lastToast())
        // After the reset, the old password must be refused and the new one accepted.
        assertEquals("手机号或密码错误", tryLogin(phone, "old111"))
        assertEquals("登录成功", tryLogin(phone, "new222"))
    }

    @Test
    fun eachCheckShowsItsMessage() {
        val r = openReset()
        val shown = ArrayList<String?>()
        // The defaults fill a valid form, so each call breaks only the field it names; confirm
        // follows pwd unless given.
        fun tap(code: String = "123456", pwd: String = "abc123", confirm: String = pwd) {
            r.et_code.setText(code); r.et_pwd.setText(pwd); r.et_confirm_pwd.setText(confirm)
            r.btn_submit.performClick(); shown += lastToast()
        }
        // The phone check also guards the code button, and gives the same message as the first
        // submit.
        r.btn_code.performClick(); shown += lastToast()
        tap()
        r.et_number.setText(freshPhone())
        tap(code = "")
        tap(pwd = "")
        tap(pwd = "abc12")
        tap(confirm = "")
        tap(confirm = "abc124")
        assertEquals(listOf("请输入手机号", "请输入手机号", "请输入验证码", "请输入密码", "密码格式不正确，请重新输入",
            "请输入确认密码", "两次密码输入不一致，请重新输入"), shown)
        assertFalse(r.isFinishing)
    }
}
