/*
 * Opens WorkDetailActivity for single works on the stub server and checks the screen for a guest,
 * for users who do or don't meet the requirements, and for works in each claim state. detail()
 * starts the host, builds the intent with createIntent and waits for the title to be filled before
 * returning. Users are prepared first with freshUser, whose block edits the server-side user or
 * its claimed works, so the screen's first load already sees that state. groups() reads a
 * requirement container made of alternating condition texts and rows of cells. The claim and
 * cancel taps are checked through recorded mini-program jumps.
 */
package com.valleto.voicemountain.home

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valleto.voicemountain.R
import com.valleto.voicemountain.freshUser
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.launch
import com.valleto.voicemountain.login
import com.valleto.voicemountain.login.LoginActivity
import com.valleto.voicemountain.nextStarted
import com.valleto.voicemountain.recordJumps
import com.valleto.voicemountain.service.SpProvider
import kotlinx.android.synthetic.main.activity_work_detail.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.UserWork
import stubserver.now

/** A work's detail screen, the user's claim of a work. */
@RunWith(RobolectricTestRunner::class)
class WorkDetailTest {

    private fun detail(id: Int): WorkDetailActivity {
        Host.start()
        // No activity exists yet, so the application serves as the context for createIntent.
        val a = launch(WorkDetailActivity::class.java, WorkDetailActivity.createIntent(RuntimeEnvironment.getApplication(), id)).get()
        // An empty title means the work hasn't loaded yet. Waiting on it keeps the tests from
        // reading blank views.
        Host.waitFor { a.tv_title.text.isNotEmpty() }
        return a
    }

    /** The condition texts of a requirement section, each with its badge or label name views. */
    private fun groups(container: LinearLayout): Map<String, List<TextView>> = (0 until container.childCount step 2).associate { i ->
        val cells = container.getChildAt(i + 1) as android.view.ViewGroup
        (container.getChildAt(i) as TextView).text.toString() to (0 until cells.childCount).map {
            // Children at even indexes are the condition texts and the next index holds their
            // cells, so 4 children give 2 entries. Repeated condition texts keep only the last.
            // The badge name id is tried first, then the label name id.
            cells.getChildAt(it).findViewById<TextView>(R.id.tv_badge_name) ?: cells.getChildAt(it).findViewById(R.id.tv_label_name)
        }
    }

    @Test
    fun guestSeesTheWorkAndIsSentToLogIn() {
        Host.start()
        // detail() starts the host again but never touches the token, so the token is blanked here
        // to run as a guest.
        SpProvider.spUtils.putString("token", "")
        val a = detail(7)
        assertEquals(listOf("自动驾驶车辆图片标注", "￥ 0.5/张", "进行中", "剩余1200个名额", "行知智能"),
            listOf(a.tv_title, a.tv_price, a.tv_status, a.tv_people_count, a.tv_company).map { it.text.toString() })
        assertTrue(a.tv_time.text.startsWith("有效时间:"))
        // the description is cut until expanded
        val short = a.tv_desc.text.toString()
        assertEquals("展开", a.btn_desc_option.text.toString())
        a.btn_desc_option.performClick()
        assertEquals("收起", a.btn_desc_option.text.toString())
        assertTrue(a.tv_desc.text.length > short.length && a.tv_desc.text.contains("申请提现"))
        a.btn_desc_option.performClick()
        assertEquals(short, a.tv_desc.text.toString())
        // the required badge, not owned
        val badge = groups(a.ll_badge_container).getValue("必备").single()
        // A badge the user doesn't own shows in grey. Compare the #333333 of an owned badge in the
        // next test.
        assertEquals("实名认证" to Color.parseColor("#C4C4C4"), badge.text.toString() to badge.currentTextColor)
        // The met or unmet hint stays hidden for a guest.
        assertEquals(View.GONE, a.ll_hint.visibility)
        assertEquals("请登录领取任务", a.btn_option.text.toString())
        a.btn_option.performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(a)!!.component!!.className)
    }

    @Test
    fun ownedBadgesAndLabelsAreMarkedAndUnmetRequirementsBlockTheClaim() {
        // owns the badge 个体工商户 (100201) and the label 人生导向 (4)
        freshUser { it.haohuoStatus = 3; it.labels.add(4) }
        val a = detail(15)
        val badge = groups(a.ll_badge_container).getValue("有下列徽章的不能领取").single()
        // The badge is owned and so shown dark, yet the claim stays blocked, as the hint and the
        // disabled button below show.
        assertEquals("个体工商户" to Color.parseColor("#333333"), badge.text.toString() to badge.currentTextColor)
        val labels = groups(a.ll_label_container).getValue("以下满足一个即可")
        // isSelected marks held labels: label 4 was added above, and the other label is not held.
        assertEquals(listOf("人生导向" to true, "心理解忧" to false), labels.map { it.text.toString() to it.isSelected })
        assertEquals("您还未满足该工作要求，暂时不能领取", a.tv_hint.text.toString())
        assertEquals("领取", a.btn_option.text.toString())
        assertFalse(a.btn_option.isEnabled)
    }

    @Test
    fun claimButtonsOpenTheWorkInTheMiniProgram() {
        // Gives the user a UserWork for work 16 with 1 as its fourth argument, so work 16 opens in
        // the claimed layout.
        freshUser { u -> userWorks += UserWork(nextId(), u.id, 16, 1, now()) }
        val jumps = recordJumps()
        val open = detail(9)
        assertEquals("您已满足该工作要求，可以领取~", open.tv_hint.text.toString())
        assertTrue(open.btn_option.isEnabled)
        // The claim tap records a jump instead of starting an activity.
        open.btn_option.performClick()
        // claimed and still cancellable: the second button
        val claimed = detail(16)
        assertEquals(View.VISIBLE, claimed.fl_btn_container_2.visibility)
        // Cancel jumps to the same mini-program page, carrying work 16's id.
        claimed.btn_cancel.performClick()
        assertEquals(listOf("pages/workDetail/index/main?workId=9", "pages/workDetail/index/main?workId=16"), jumps.map { it.path })
    }

    @Test
    fun bottomAreaFollowsTheWorksState() {
        // Claims work 1 with status 1 and work 2 with status 6. Both show as claimed, with
        // different hints.
        freshUser { u -> listOf(1 to 1, 2 to 6).forEach { userWorks += UserWork(nextId(), u.id, it.first, it.second, now()) } }
        // claimed: the button turns into 已领取 with a hint by the kind of work
        for ((id, hint) in listOf(1 to "领取成功，请使用电脑登录声谷网站执行任务~", 2 to "领取成功，请及时与企业取得联系，以免工作关闭~")) {
            val a = detail(id)
            assertEquals("已领取" to hint, a.btn_option.text.toString() to a.tv_hint.text.toString())
            assertFalse(a.btn_option.isEnabled)
        }
        // not claimable: only the bottom hint
        val start = Host.server.state { work(5)!!.j.get("startTime").asString }
        for ((id, hint) in listOf(13 to "啊哦，工作已经过期了~", 14 to "结束了，下次早点来吧~", 6 to "目前已领完，过会再来看看吧~", 5 to "将于${start}开放领取~")) {
            val a = detail(id)
            assertEquals(hint, a.tv_bottom_hint.text.toString())
            // In these states the claim button is removed, not just disabled.
            assertEquals(View.GONE, a.btn_option.visibility)
        }
    }
}
