/*
 * Drives the splash, main and web page screens under Robolectric against the stub server. webPage
 * launches the web page screen from a captured intent and reports its title and loaded URL. The
 * splash helper sets the stored protocol_hint flag, which decides whether the consent dialog
 * appears. The tests cover the consent links, agreeing and declining, the delayed start of
 * MainActivity on a later launch, tab switching, and the college tab for guests and for logged-in
 * users.
 */
package com.valleto.voicemountain

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.TextView
import com.valleto.voicemountain.event.LogoutEvent
import com.valleto.voicemountain.home.HomeFragment
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.login.LoginActivity
import com.valleto.voicemountain.mine.MineFragment
import com.valleto.voicemountain.service.SpProvider
import com.valleto.voicemountain.splash.SplashActivity
import com.valleto.voicemountain.web.WebActivity
import com.valleto.voicemountain.workbench.WorkbenchFragment
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Opens the web page screen with [intent]; returns the title it shows and the URL its WebView loads. */
fun webPage(intent: Intent?): Pair<String, String?> {
    // Fails first when the intent does not target WebActivity, so callers can pass the raw next
    // started intent.
    assertEquals(WebActivity::class.java.name, intent?.component?.className)
    val web = launch(WebActivity::class.java, intent).get()
    // The URL comes from the WebView shadow, which records the last loadUrl call.
    return web.findViewById<TextView>(R.id.title_tv_title).text.toString() to
        shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
}

/** First launch and consent, the later launch, the main tabs and the web page screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun splash(agreedBefore: Boolean): SplashActivity {
        Host.start()
        // False makes the splash show the consent dialog; true skips it.
        SpProvider.spUtils.putBoolean("protocol_hint", agreedBefore)
        return launch(SplashActivity::class.java).get()
    }

    @Test
    fun firstLaunchConsentLinksOpenAgreementsAndAgreeOpensMain() {
        val activity = splash(false)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(R.id.tv_message)
        val links = (message.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        // Each span click queues one start, which is read back before the next click, so the pages
        // follow span order.
        val pages = links.map { span ->
            span.onClick(message)
            webPage(nextStarted(activity))
        }
        assertEquals(listOf("服务协议" to "https://h5.app-site.example/h5/serviceAgreement/",
            "隐私政策" to "https://h5.app-site.example/h5/privacyagreement/"), pages)

        dialog.findViewById<TextView>(R.id.btn_positive).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(activity)?.component?.className)
        assertTrue(activity.isFinishing)
        assertFalse(dialog.isShowing)
        // Agreeing stores the flag, so later launches skip the dialog.
        assertTrue(SpProvider.spUtils.getBoolean("protocol_hint"))
    }

    @Test
    fun declineClosesTheApp() {
        val activity = splash(false)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_negative).performClick()
        assertTrue(activity.isFinishing)
        assertNull(nextStarted(activity))
        // not agreed: the next launch asks again
        assertFalse(SpProvider.spUtils.getBoolean("protocol_hint"))
    }

    @Test
    fun laterLaunchOpensMainAfterOneSecond() {
        // Delayed work and starts that earlier tests' screens left behind are not this splash's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val activity = splash(true)
        assertNull(ShadowDialog.getLatestDialog())
        // Drains starts already queued, so the checks below see only this splash's.
        while (nextStarted(activity) != null) Unit
        // Nothing has started at 900 ms and MainActivity has by 1000 ms, so the delay lies between
        // the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull(nextStarted(activity))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, nextStarted(activity)?.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tabsSwitchFragmentsAndKeepThem() {
        Host.start()
        // An empty token makes the user a guest.
        SpProvider.spUtils.putString("token", "")
        val main = launch(MainActivity::class.java).get()
        val fm = main.supportFragmentManager
        val home = fm.findFragmentByTag(MainActivity.TAB_HOME)
        assertTrue(home is HomeFragment && home.isVisible && main.tab_home.isSelected)
        main.tab_work.performClick()
        main.tab_mine.performClick()
        // Lets the new fragments' network replies arrive before they are checked.
        Host.settle(300)
        assertTrue(fm.findFragmentByTag(MainActivity.TAB_WORK) is WorkbenchFragment)
        val mine = fm.findFragmentByTag(MainActivity.TAB_MINE)
        assertTrue(mine is MineFragment && mine.isVisible && main.tab_mine.isSelected)
        assertTrue(home!!.isHidden && !main.tab_home.isSelected)
        main.tab_home.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Same instance: returning to a tab reuses its fragment instead of recreating it.
        assertSame(home, fm.findFragmentByTag(MainActivity.TAB_HOME))
        assertTrue(home.isVisible && mine!!.isHidden)

        // the college tab: a guest is sent to login, the tab stays as it was
        main.tab_study.performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(main)?.component?.className)
        assertTrue(main.tab_home.isSelected && !main.tab_study.isSelected)

        // A LogoutEvent closes MainActivity.
        EventBus.getDefault().post(LogoutEvent())
        assertTrue(main.isFinishing)
    }

    @Test
    fun collegeTabOpensCollegeMiniProgramWhenLoggedIn() {
        login()
        // Clears the starts left by login, so nextStarted below sees only the tab's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val main = launch(MainActivity::class.java).get()
        val sent = recordJumps()
        main.tab_study.performClick()
        assertEquals(listOf("pages/index/main"), sent.map { it.path })
        assertNull(nextStarted(main))
        // The college tab opens the mini program without changing the selected tab.
        assertTrue(main.tab_home.isSelected)
    }
}
