/*
 * Checks how a logged-in session ends and what the settings screen opens. loggedInMain logs in,
 * drops the activities login queued, and opens a main screen that must already have bound the push
 * alias. assertSessionCleared then checks that the stored token and phone are blank, the alias is
 * gone, and the server's token map no longer holds the token. The three tests log out from
 * settings, remove the token on the server so the next request meets code 2010, and follow the
 * agreement and privacy buttons.
 */
package com.valleto.voicemountain.account

import android.content.Intent
import com.igexin.sdk.PushManager
import com.valleto.voicemountain.MainActivity
import com.valleto.voicemountain.SEED_PHONE
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.launch
import com.valleto.voicemountain.login
import com.valleto.voicemountain.login.LoginActivity
import com.valleto.voicemountain.mine.SettingActivity
import com.valleto.voicemountain.nextStarted
import com.valleto.voicemountain.service.SpProvider
import com.valleto.voicemountain.webPage
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_setting.*
import kotlinx.android.synthetic.main.fragment_mine.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Settings (its pages, log out) and the end of a session by code 2010. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {

    /** Logs in and opens the main screen, which binds the push alias. */
    private fun loggedInMain(): MainActivity {
        login()
        // Drops what login queued, so nextStarted later sees only what the test itself triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val main = launch(MainActivity::class.java).get()
        assertEquals(SEED_PHONE, PushManager.getInstance().alias)
        return main
    }

    private fun assertSessionCleared(token: String) {
        assertEquals("", SpProvider.spUtils.getString("token"))
        assertEquals("", SpProvider.spUtils.getString("phone"))
        assertNull(PushManager.getInstance().alias)
        // Reads the server's own token map, proving the session also ended on the server.
        assertFalse(Host.server.state { tokens.containsKey(token) })
    }

    @Test
    fun logoutFromSettingsEndsTheSessionAndOpensLogin() {
        val main = loggedInMain()
        val token = SpProvider.spUtils.getString("token")
        main.tab_mine.performClick()
        // Gives the mine fragment time to attach before its settings button is looked up.
        Host.settle(300)
        main.supportFragmentManager.findFragmentByTag(MainActivity.TAB_MINE)!!.view!!.btn_setting.performClick()
        val settings = launch(SettingActivity::class.java, nextStarted(main)).get()
        settings.btn_logout.performClick()
        Host.waitFor { settings.isFinishing }
        assertSessionCleared(token)
        assertEquals(LoginActivity::class.java.name, nextStarted(settings)?.component?.className)
        // Logging out finishes the main screen as well as settings.
        assertTrue(main.isFinishing)
    }

    @Test
    fun code2010ClearsTheSessionAndOpensLoginAlone() {
        val main = loggedInMain()
        val token = SpProvider.spUtils.getString("token")
        // With the token gone on the server, the mine tab's next request is answered with code
        // 2010.
        Host.server.state { tokens.remove(token) }
        // Counted now so the end can check that ending the session this way showed no toast.
        val toasts = ShadowToast.shownToastCount()
        main.tab_mine.performClick()
        Host.waitFor { main.isFinishing }
        Host.settle(300)
        assertSessionCleared(token)
        val login = nextStarted(main)!!
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking keeps only these two bits, so the check passes whatever other flags are set, as
        // long as both are present.
        assertEquals(flags, login.flags and flags)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun agreementAndPrivacyOpenInTheWebPageScreen() {
        login()
        // Repeats loggedInMain's cleanup without opening a main screen, so the next started
        // activity comes from settings.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val settings = launch(SettingActivity::class.java).get()
        settings.btn_protocol.performClick()
        assertEquals("服务协议" to "https://h5.app.example/h5/serviceAgreement/", webPage(nextStarted(settings)))
        settings.btn_privacy.performClick()
        assertEquals("隐私政策" to "https://h5.app.example/h5/privacyagreement/", webPage(nextStarted(settings)))
    }
}
