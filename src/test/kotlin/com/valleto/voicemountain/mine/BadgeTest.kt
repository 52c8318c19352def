/*
 * Checks the badge wall screen and its badge dialogs for a logged-in user against what
 * DataProvider.dataService returns for the same calls. Expected values are read from the service
 * with blockingFirst, so the test follows the server's data rather than fixed counts. The test
 * sets screen before grid() or tap() is used. grid() finds a tab's BadgeFragment by the tab index
 * as its tag. tap() clicks a badge in the all grid and returns the decor view of the dialog that
 * opens. findViewByPosition is null for items that are not laid out, so every position checked
 * must fit on the 1000dp-high screen.
 */
package com.valleto.voicemountain.mine

import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.valleto.voicemountain.*
import com.valleto.voicemountain.bean.request.*
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.mine.badge.*
import com.valleto.voicemountain.service.DataProvider
import kotlinx.android.synthetic.main.activity_badge.*
import kotlinx.android.synthetic.main.fragment_badge.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class BadgeTest {

    /**
     * A getter, so each use reads the current data service.
     */
    private val service get() = DataProvider.dataService
    /**
     * Must be assigned before grid or tap runs, or they throw.
     */
    private lateinit var screen: BadgeActivity

    /**
     * Tab fragments are tagged with the tab index as a string. Tag "0" is the all grid.
     */
    private fun grid(tab: Int): RecyclerView = (screen.supportFragmentManager.findFragmentByTag("$tab") as BadgeFragment).rv_list

    /** Taps the badge [id] in the "all" grid and returns the view of the dialog that opens. */
    private fun tap(id: Int): View {
        // A badge's position in the all grid is its index in the wall's categories flattened in
        // order. It is -1 when the id is not on the wall.
        val pos = service.getBadgeWall().blockingFirst().data.categoryList!!.flatMap { it.badgeList!! }.indexOfFirst { it.id == id }
        grid(0).layoutManager!!.findViewByPosition(pos)!!.performClick()
        // The wait accepts either dialog type, as long as it is showing.
        Host.waitFor { ShadowDialog.getLatestDialog().let { (it is BadgeDialog || it is MultipleBadgeDialog) && it.isShowing } }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Gives one entry per level of the badge.
     */
    private fun detail(id: Int) = service.getBadgeDetail(BadgeDetailRequest().apply { badgeId = id }).blockingFirst().data.badgeInfoList!!

    @Test
    fun wallAndBadgeDialogs() {
        login()
        val owned = service.getUserBadgeList().blockingFirst().data.userBadgeList!!
        val wall = service.getBadgeWall().blockingFirst().data.categoryList!!
        val all = wall.flatMap { it.badgeList!! }
        screen = launch(BadgeActivity::class.java).get()
        Host.waitFor { screen.ll_tab.childCount > 0 && grid(0).childCount > 0 }
        assertEquals(serverUser().nickname, screen.tv_name.text.toString())
        // The all tab comes first, then one tab per category in server order.
        assertEquals(listOf("全部") + wall.map { it.category }, (0 until screen.ll_tab.childCount)
            .map { screen.ll_tab.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() })
        // The count reads owned over total, so 3 owned out of 12 shows 3/12.
        assertEquals("徽章: ${owned.size}/${all.size}", screen.tv_badge_count.text.toString())
        assertEquals(all.size, grid(0).adapter!!.itemCount)
        all.forEachIndexed { i, b ->
            val text = grid(0).layoutManager!!.findViewByPosition(i)!!.findViewById<TextView>(R.id.tv_badge)
            assertEquals(b.name, text.text.toString())
            assertEquals(Color.parseColor(if (b.id in owned) "#333333" else "#CECFD0"), text.currentTextColor)
        }
        // a category tab shows only its badges
        screen.ll_tab.getChildAt(2).performClick()
        Host.waitFor { grid(2).isShown }
        assertEquals(wall[1].badgeList!!.size, grid(2).adapter!!.itemCount)
        assertTrue(screen.ll_tab.getChildAt(2).isSelected)
        // The hint view shows only on the selected tab.
        assertEquals(listOf(false, true), listOf(0, 2).map { screen.ll_tab.getChildAt(it).shown(R.id.view_hint) })

        // one level, got: the time it was got, no button
        var d = tap(100101)
        assertEquals(listOf("实名认证", "(完成实名认证)"), listOf(d.text(R.id.tv_name), d.text(R.id.tv_desc)))
        // The selected name marks a badge the user has.
        assertTrue(d.findViewById<View>(R.id.tv_name).isSelected)
        assertTrue(d.text(R.id.tv_time).matches(Regex("于.+获得")))
        assertEquals(listOf(false, false), listOf(d.shown(R.id.btn_option), d.shown(R.id.pb_progress)))
        ShadowDialog.getLatestDialog().dismiss()

        // one level, not got: progress, "not got" and the button to the badge page
        val sent = recordJumps()
        // The expected progress comes from the first level of the badge's detail.
        val ask = detail(101001)[0]!!
        d = tap(101001)
        assertEquals(listOf("未获得", "${ask.completeInfo}/${ask.conditionValue}", "去获取"), listOf(d.text(R.id.tv_time), d.text(R.id.tv_progress), d.text(R.id.btn_option)))
        assertTrue(d.shown(R.id.pb_progress))
        d.findViewById<View>(R.id.btn_option).performClick()
        assertEquals(listOf("pages/me/mybadge/main"), sent.map { it.path })
        ShadowDialog.getLatestDialog().dismiss()

        // several levels: the pager opens on the current level
        val levels = detail(100703)
        val pager = tap(100703).findViewById<RecyclerView>(R.id.vp_badge)
        Host.settle(100)
        assertEquals(levels.size, pager.adapter!!.itemCount)
        // The pager must open on the level whose isCurrentLevel is 1.
        assertEquals(levels.indexOfFirst { it!!.isCurrentLevel == 1 }, (pager.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        levels.forEachIndexed { i, l ->
            pager.scrollToPosition(i); Host.settle(50)
            val page = pager.layoutManager!!.findViewByPosition(i)!!
            assertEquals("LV${l!!.level}" to "${l.completeInfo}/${l.conditionValue}", page.text(R.id.tv_level) to page.text(R.id.tv_progress))
            // A level with status 1 shows the time it was got. Any other status shows not got and
            // the button.
            if (l.status == 1) assertTrue(page.text(R.id.tv_time).startsWith("于"))
            else assertEquals("未获得" to "去完成", page.text(R.id.tv_time) to page.text(R.id.btn_option))
        }
    }
}
