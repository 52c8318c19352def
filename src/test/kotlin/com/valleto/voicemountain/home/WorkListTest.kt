/*
 * Tests the hall's work list inside MainActivity against the stub server: category tabs, the
 * three-step price sort, paging by scrolling and the empty view. hall() launches as a guest and
 * waits until the list adapter holds at least one item. open() clicks a tab and waits for either
 * rows or the empty view. The row helpers read only the laid-out child views, so rows() holds the
 * rows on screen, not every item in the adapter. Server edits made in state blocks are undone in
 * finally.
 */
package com.valleto.voicemountain.home

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.valleto.voicemountain.MainActivity
import com.valleto.voicemountain.R
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.launch
import com.valleto.voicemountain.nextStarted
import com.valleto.voicemountain.service.SpProvider
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import kotlinx.android.synthetic.main.fragment_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The work list of the hall: category tabs, the price sort, paging, the empty view, rows. */
@RunWith(RobolectricTestRunner::class)
class WorkListTest {

    private fun hall(): MainActivity {
        Host.start()
        SpProvider.spUtils.putString("token", "")
        val activity = launch(MainActivity::class.java).get()
        // count falls back to 0 while no adapter is set, so the wait keeps polling until one is.
        Host.waitFor { count(activity) > 0 }
        return activity
    }

    private fun list(a: MainActivity) = a.findViewById<SwipeRecyclerView>(R.id.rv_list)
    private fun count(a: MainActivity) = list(a).adapter?.itemCount ?: 0
    /**
     * Only rows currently laid out are returned, which can be fewer than count().
     */
    private fun rows(a: MainActivity) = list(a).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Keeps the text between "￥ " and "/", so "￥ 0.5/张" gives 0.5. BigDecimal keeps prices such as
     * 0.3 exact for comparison.
     */
    private fun price(row: View) = row.text(R.id.tv_price).substringAfter("￥ ").substringBefore("/").toBigDecimal()
    private fun names(a: MainActivity) = rows(a).map { it.text(R.id.tv_name) }

    /** The tab's list once its first page has come in. */
    private fun open(a: MainActivity, tab: View) {
        tab.performClick()
        // An empty category never fills the adapter, so the visible empty view is the other sign
        // that the tab has loaded.
        Host.waitFor { count(a) > 0 || a.findViewById<View>(R.id.view_empty).visibility == View.VISIBLE }
    }

    /** A finger moving up the list from bottom to top. */
    private fun swipeUp(view: View) {
        val t = SystemClock.uptimeMillis()
        var step = 0L
        // Each event is 10 ms after the previous one through step++. The down at 900, the 20 moves
        // from 860 to 100 in 40 px steps and the up at 100 span 210 ms, which gives the drag a
        // speed.
        fun ev(action: Int, y: Float) = MotionEvent.obtain(t, t + 10 * step++, action, 200f, y, 0).also { view.dispatchTouchEvent(it) }
        ev(MotionEvent.ACTION_DOWN, 900f)
        for (y in 860 downTo 100 step 40) ev(MotionEvent.ACTION_MOVE, y.toFloat())
        ev(MotionEvent.ACTION_UP, 100f)
        // Lets any loading that the scroll triggered get under way before the caller checks the
        // count.
        Host.settle(100)
    }

    @Test
    fun eachTabListsItsCategoryFromServer() {
        val a = hall()
        val service = setOf("自主外呼", "峰值业务", "客服外包")
        val tag = setOf("图片标注", "语音处理")
        val collect = setOf("文本采集", "图片采集", "语言采集")
        // tab, works of seed.json in that category (the first page holds 20), what each row shows
        val tabs = listOf<Triple<View, Int, (View) -> Boolean>>(
            Triple(a.tab_start, 4, { it.text(R.id.tv_status) == "即将开始" }),
            Triple(a.tab_in_progress, 14, { it.text(R.id.tv_status) == "进行中" }),
            Triple(a.tab_service, 7, { it.text(R.id.tv_work_tag) in service }),
            Triple(a.tab_tag, 6, { it.text(R.id.tv_work_tag) in tag }),
            Triple(a.tab_collect, 8, { it.text(R.id.tv_work_tag) in collect }),
            Triple(a.tab_compose, 3, { it.text(R.id.tv_work_tag) == "综合" }),
            Triple(a.tab_all, 20, { true }))
        // Every tab opens in turn on the same activity, and each count is that tab's fresh first
        // page.
        for ((tab, n, shows) in tabs) {
            open(a, tab)
            assertEquals(n, count(a))
            // The failure message lists the tag and status texts of the shown rows. Only those
            // on-screen rows are checked against the predicate.
            assertTrue(rows(a).map { it.text(R.id.tv_work_tag) + it.text(R.id.tv_status) }.toString(), rows(a).isNotEmpty() && rows(a).all(shows))
        }
    }

    @Test
    fun sortButtonCyclesItsThreeOrdersAndReloads() {
        val a = hall()
        val first = names(a)
        val filter = a.findViewById<TextView>(R.id.tv_filter)
        val button = a.findViewById<View>(R.id.btn_filter)
        button.performClick()
        // The first tap sorts by price, highest first. Waiting for 180 at the top shows that the
        // reloaded page has arrived.
        Host.waitFor { price(rows(a)[0]) == "180".toBigDecimal() }
        // The orange text marks an active sort.
        assertEquals(Color.parseColor("#FF9B07"), filter.currentTextColor)
        assertEquals(rows(a).map { price(it) }.sortedDescending(), rows(a).map { price(it) })
        button.performClick()
        // The second tap reverses the order, so the lowest price, 0.3, comes first.
        Host.waitFor { price(rows(a)[0]) == "0.3".toBigDecimal() }
        assertEquals(rows(a).map { price(it) }.sorted(), rows(a).map { price(it) })
        button.performClick()
        // The third tap restores the default order: the same on-screen names as before any sort,
        // and the grey text.
        Host.waitFor { names(a) == first }
        assertEquals(Color.parseColor("#999999"), filter.currentTextColor)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageUntilTheLast() {
        val a = hall()
        assertEquals(20, count(a))
        // Swipes up to 30 times and stops once more rows arrive. 24 items means the next page
        // added 4 to the first 20.
        for (i in 1..30) if (count(a) < 24) swipeUp(list(a))
        assertEquals(24, count(a))
        // More swipes at the end load nothing, so 24 is the last page.
        repeat(3) { swipeUp(list(a)) }
        assertEquals(24, count(a))
    }

    @Test
    fun emptyCategoryShowsTheEmptyView() {
        val a = hall()
        // Remembers each type-4 work's status by id so that it can be restored afterwards.
        val hidden = Host.server.state { works.filter { it.type == 4 }.associate { it.id to it.workStatus!! } }
        // With this workStatus, these works no longer appear under the compose tab.
        Host.server.state { works.filter { it.id in hidden }.forEach { it.j.addProperty("workStatus", 100) } }
        try {
            open(a, a.tab_compose)
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.view_empty).visibility)
            assertEquals(0, count(a))
        } finally {
            // Restores each saved status, even when an assertion failed.
            Host.server.state { works.filter { it.id in hidden }.forEach { it.j.addProperty("workStatus", hidden[it.id]) } }
        }
    }

    @Test
    fun rowOpensItsWorksDetail() {
        val a = hall()
        val row = rows(a)[1]
        // The id is found by the row's name, so this picks the right work only while work names
        // are unique on the server.
        val id = Host.server.state { works.first { it.name == row.text(R.id.tv_name) }.id }
        row.performClick()
        val intent = nextStarted(a)!!
        assertEquals(WorkDetailActivity::class.java.name, intent.component!!.className)
        assertEquals(id, intent.getIntExtra("id", -1))
    }
}
