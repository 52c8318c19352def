/*
 * Drives the main screen's home tab under Robolectric against the stub server that Host starts. It
 * checks that the banner pager and both ad blocks follow server state, and that each tap leads to
 * the right screen or mini-program jump. Every test first calls hall(), which starts the host, can
 * clear the stored token, launches MainActivity and waits for the banner and both ad blocks.
 * nextStarted yields the intent a tap started, or null, while recordJumps keeps the jumps in
 * order. Server edits made in Host.server.state blocks are undone in finally blocks.
 */
package com.valleto.voicemountain.home

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.gson.JsonObject
import com.valleto.voicemountain.MainActivity
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.launch
import com.valleto.voicemountain.login
import com.valleto.voicemountain.login.LoginActivity
import com.valleto.voicemountain.mine.message.MessageDetailActivity
import com.valleto.voicemountain.mine.message.MessageListActivity
import com.valleto.voicemountain.nextStarted
import com.valleto.voicemountain.recordJumps
import com.valleto.voicemountain.service.SpProvider
import com.valleto.voicemountain.web.WebActivity
import kotlinx.android.synthetic.main.fragment_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.int
import stubserver.objs

/** The hall (banner pager, two ad blocks, pull-to-refresh) and where its banners and ads lead. */
@RunWith(RobolectricTestRunner::class)
class HallTest {

    /** The home tab of the main screen, once the banner and both ad blocks have come in. */
    private fun hall(guest: Boolean = true): MainActivity {
        // The stub server starts before the activity so that the activity's first loads have
        // something to answer them.
        Host.start()
        // When guest is true the stored token is blanked. When it is false, the token stored by
        // login() stays in place.
        if (guest) SpProvider.spUtils.putString("token", "")
        val activity = launch(MainActivity::class.java).get()
        // The banner and each ad block arrive separately. The test waits for all three so that no
        // assertion reads an ad view that is still hidden.
        Host.waitFor { activity.vp_banner.adapter != null && activity.rfl_1.visibility == View.VISIBLE && activity.rfl_2.visibility == View.VISIBLE }
        return activity
    }

    /**
     * Jumps to page i without animation and lets the pager lay out. It then picks the child whose
     * left edge equals the pager's scroll offset, which is the page on screen. ViewPager keeps
     * neighbouring pages as children too, so a child index alone can't pick it.
     */
    private fun bannerPage(activity: MainActivity, i: Int): View {
        activity.vp_banner.setCurrentItem(i, false)
        Host.settle(100)
        return (0 until activity.vp_banner.childCount).map { activity.vp_banner.getChildAt(it) }.first { it.left == activity.vp_banner.scrollX }
    }

    /**
     * Sends one gesture that shares the down time t: a down at y 100, twelve moves every 50 px
     * from 150 to 700, then an up at 700, all at x 300.
     */
    private fun pullDown(view: View) {
        val t = SystemClock.uptimeMillis()
        fun ev(action: Int, y: Float) = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 300f, y, 0).also { view.dispatchTouchEvent(it) }
        ev(MotionEvent.ACTION_DOWN, 100f)
        for (y in 150..700 step 50) ev(MotionEvent.ACTION_MOVE, y.toFloat())
        ev(MotionEvent.ACTION_UP, 700f)
    }

    /**
     * Gives null both when no intent was started and when the intent has no component.
     */
    private fun Intent?.target() = this?.component?.className

    @Test
    fun hallShowsBannerAndAdsFromServerAndPullReloads() {
        val activity = hall()
        // Expected page count is the number of banners whose release is 1. A missing release
        // counts as 1, so banners with release 1, 0 and none give 2.
        val released = Host.server.state { banners.objs().count { (it.int("release") ?: 1) == 1 } }
        assertEquals(released, activity.vp_banner.adapter!!.count)
        // ad 1 has the 4-cell style, ad 2 the single image
        assertEquals(View.VISIBLE, activity.ll_multiple.visibility)
        assertEquals(View.GONE, activity.iv_single.visibility)
        assertEquals(View.GONE, activity.ll_multiple_2.visibility)
        assertEquals(View.VISIBLE, activity.iv_single_2.visibility)

        // Takes ad 2 off the server so that the reload can be seen to hide its block.
        val ad2 = Host.server.state { ads.remove("2") as JsonObject }
        try {
            pullDown(activity.view_refresh)
            // Checked straight after the gesture, before any wait, to show that the pull itself
            // started the refresh.
            assertTrue(activity.view_refresh.isRefreshing)
            // the spinner stops once the list has reloaded too
            Host.waitFor { activity.rfl_2.visibility == View.GONE && !activity.view_refresh.isRefreshing }
            // Ad 1 still comes back, so only the removed block disappears.
            assertEquals(View.VISIBLE, activity.rfl_1.visibility)
        } finally {
            // Put back in finally so that a failing assertion doesn't leave ad 2 missing for other
            // tests.
            Host.server.state { ads.add("2", ad2) }
        }
    }

    @Test
    fun guestTapsOnBannersAndAdsOpenTheirTargets() {
        val activity = hall()
        val jumps = recordJumps()
        // tap gives null when the click started no activity. The jumps captured by recordJumps
        // cover those cases.
        fun tap(v: View): Intent? { v.performClick(); return nextStarted(activity) }
        // banners of seed.json: work 1, web page, message 2, certification, college
        tap(bannerPage(activity, 0)).let {
            assertEquals(WorkDetailActivity::class.java.name, it.target()); assertEquals(1, it!!.getIntExtra("id", -1))
        }
        tap(bannerPage(activity, 1)).let {
            assertEquals(WebActivity::class.java.name, it.target()); assertEquals(Host.server.baseUrl + "h5/activity", it!!.getStringExtra("url"))
        }
        // The message banner needs a login, so a guest lands on LoginActivity.
        assertEquals(LoginActivity::class.java.name, tap(bannerPage(activity, 2)).target())
        assertNull(tap(bannerPage(activity, 3)))
        assertNull(tap(bannerPage(activity, 4)))
        // ad 1 cells: mall, welfare, questions, work 3; ad 2: the message list
        assertNull(tap(activity.fl_1))
        assertNull(tap(activity.fl_2))
        assertNull(tap(activity.fl_3))
        // The -1 default makes a missing id extra fail the check.
        assertEquals(3, tap(activity.fl_4)!!.getIntExtra("id", -1))
        assertEquals(LoginActivity::class.java.name, tap(activity.iv_single_2).target())
        // Each of the five taps that gave null recorded one jump, in tap order: banners 3 and 4,
        // then ad cells 1 to 3.
        assertEquals(listOf("pages/certification/main", "pages/index/main", "pages/pointmall/main", "pages/me/welfare/main", "pages/QA-home/main"),
            jumps.map { it.path })
    }

    @Test
    fun loggedInMessageBannerAndAdOpenTheMessageOrTheList() {
        login()
        // The token stored by login() is kept, so the same banner and ad now lead past the login
        // screen.
        val activity = hall(guest = false)
        bannerPage(activity, 2).performClick()
        nextStarted(activity).let {
            assertEquals(MessageDetailActivity::class.java.name, it.target()); assertEquals(2, it!!.getIntExtra(MessageDetailActivity.MESSAGE_ID, -1))
        }
        activity.iv_single_2.performClick()
        // A logged-in user gets the list, where the guest in the previous test got LoginActivity.
        assertEquals(MessageListActivity::class.java.name, nextStarted(activity).target())
    }
}
