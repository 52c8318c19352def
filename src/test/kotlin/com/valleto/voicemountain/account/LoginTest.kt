/*
 * Drives the login screen under Robolectric against the host's server. One test goes from the
 * guest main screen's mine tab to login, then checks the success toast, the stored token and
 * phone, the push alias, and the user shown on both the open main screen and a new one. The other
 * test checks each validation toast in turn, and that a wrong password stores no token and leaves
 * the screen open. Each test calls Host.start and blanks the stored token first, so it begins
 * logged out.
 */
package com.valleto.voicemountain.account

import com.igexin.sdk.PushManager
import com.valleto.voicemountain.MainActivity
import com.valleto.voicemountain.SEED_PHONE
import com.valleto.voicemountain.SEED_PWD
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.lastToast
import com.valleto.voicemountain.launch
import com.valleto.voicemountain.login.LoginActivity
import com.valleto.voicemountain.nextStarted
import com.valleto.voicemountain.service.SpProvider
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_mine.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Root view of the fragment tagged TAB_MINE. The double !! makes a test fail at once if the
     * tab was never opened, which is why tab_mine is clicked before this is called.
     */
    private fun MainActivity.mineText() = supportFragmentManager.findFragmentByTag(MainActivity.TAB_MINE)!!.view!!

    @Test
    fun loginStoresSessionAndOpensMainShowingTheUser() {
        Host.start()
        SpProvider.spUtils.putString("token", "")
        val guestMain = launch(MainActivity::class.java).get()
        guestMain.tab_mine.performClick()
        // Lets the mine fragment attach before its views are looked up.
        Host.settle(100)
        guestMain.mineText().tv_name.performClick()
        // Builds the login screen from the intent that the name tap started, so it runs as the app
        // launched it.
        val login = launch(LoginActivity::class.java, nextStarted(guestMain)).get()
        login.iet_number.content = SEED_PHONE
        login.iet_pwd.content = SEED_PWD
        login.btn_login.performClick()
        Host.waitFor { login.isFinishing }
        assertEquals("登录成功", lastToast())
        assertTrue(SpProvider.spUtils.getString("token").isNotEmpty())
        assertEquals(SEED_PHONE, SpProvider.spUtils.getString("phone"))
        // LoginEvent: the mine tab already open loads the user
        Host.waitFor { guestMain.mineText().tv_phone.text.toString() == SEED_PHONE }

        // The main screen that login itself started; opening it is what is expected to bind the
        // push alias to the phone.
        val main = launch(MainActivity::class.java, nextStarted(login)).get()
        assertEquals(SEED_PHONE, PushManager.getInstance().alias)
        main.tab_mine.performClick()
        Host.waitFor { main.mineText().tv_phone.text.toString() == SEED_PHONE }
    }

    @Test
    fun emptyFieldsAndAWrongPasswordShowTheirMessages() {
        Host.start()
        SpProvider.spUtils.putString("token", "")
        val login = launch(LoginActivity::class.java).get()
        login.btn_login.performClick()
        assertEquals("请输入手机号", lastToast())
        login.iet_number.content = SEED_PHONE
        login.btn_login.performClick()
        assertEquals("请输入密码", lastToast())
        // One extra character makes a well-formed but wrong password. The server's refusal arrives
        // asynchronously, hence the wait instead of a direct assert.
        login.iet_pwd.content = SEED_PWD + "7"
        login.btn_login.performClick()
        Host.waitFor { lastToast() == "手机号或密码错误" }
        assertTrue(SpProvider.spUtils.getString("token").isEmpty())
        assertFalse(login.isFinishing)
    }
}
