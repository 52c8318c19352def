/*
 * Tests the message list and the message detail screens against the stub server, using the data
 * service directly to read and change server state between UI steps. The list test follows a fresh
 * user's messages through unread dots, a read by the service, swipe-to-delete and a tap that
 * records a jump. The detail test reaches a message through BannerJumpUtils, then opens an already
 * deleted message by intent. serverList() asks the server again on every call, so values held in
 * before and m are snapshots.
 */
package com.valleto.voicemountain.mine

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valleto.voicemountain.*
import com.valleto.voicemountain.bean.*
import com.valleto.voicemountain.bean.request.*
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.mine.message.*
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.utils.BannerJumpUtils
import com.yanzhenjie.recyclerview.SwipeMenuLayout
import kotlinx.android.synthetic.main.activity_message_detail.*
import kotlinx.android.synthetic.main.activity_message_list.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MessageTest {

    private val service get() = DataProvider.dataService
    private fun serverList() = service.getMessageList().blockingFirst().data.messageList!!

    /** Drags [row] of [list] to the left with the finger (down, moves, up), as a user swipes. */
    private fun swipeLeft(list: View, row: View) {
        val t = SystemClock.uptimeMillis()
        // Twelve events 16 ms apart: a down, ten moves and an up. Each is 30 px further left,
        // starting 10 px inside the right edge at the row's vertical centre, so the drag covers
        // 330 px.
        for (i in 0..11) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, if (i == 0) MotionEvent.ACTION_DOWN else if (i == 11)
            MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE, list.width - 10f - i * 30f, row.top + row.height / 2f, 0))
        // Idling the main looper for 500 ms lets the menu finish opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    @Test
    fun listShowsUnreadDotsSwipeDeletesAndTapOpens() {
        freshUser()
        val ctrl = launch(MessageListActivity::class.java)
        val screen = ctrl.get()
        val before = serverList()
        fun row(i: Int) = screen.rv_list.getChildAt(i)
        fun dot(i: Int) = row(i).findViewById<View>(R.id.hintTv).visibility
        // Waits until every server message has a row.
        Host.waitFor { screen.rv_list.childCount == before.size }
        assertEquals(before[0].title, row(0).findViewById<TextView>(R.id.titleTv).text.toString())
        // A fresh user's first two messages start unread.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(dot(0), dot(1)))
        // a read message has no dot
        service.getMessageDetail(MessageDetailRequest().apply { messageId = before[1].messageInstationId }).blockingFirst()
        ctrl.pause().resume()
        Host.waitFor { dot(1) == View.GONE }
        assertEquals(View.VISIBLE, dot(0))

        swipeLeft(screen.rv_list, row(0))
        assertTrue((row(0) as SwipeMenuLayout).isMenuOpen)
        // The first child of the right swipe menu is the delete action.
        row(0).findViewById<ViewGroup>(com.yanzhenjie.recyclerview.R.id.swipe_right).getChildAt(0).performClick()
        Host.waitFor { lastToast() == "删除成功" }
        // On the server, exactly the first message is gone and the order of the rest is kept.
        assertEquals(before.drop(1).map { it.id }, serverList().map { it.id })
        Host.waitFor { screen.rv_list.childCount == before.size - 1 }
        assertEquals(before[1].title, row(0).findViewById<TextView>(R.id.titleTv).text.toString())

        val sent = recordJumps()
        row(0).performClick()
        // The tap sends the message's messageInstationId, not its list id.
        assertEquals(listOf("pages/infodetails/main?id=${before[1].messageInstationId}"), sent.map { it.path })
    }

    @Test
    fun bannerOpensTheMessageDetail() {
        freshUser()
        val m = serverList()[0]
        val main = launch(MainActivity::class.java).get()
        BannerJumpUtils.jump(main, BannerBean(type = 5, linkId = m.messageInstationId))
        // Robolectric doesn't start the recorded intent, so it is launched by hand.
        val detail = launch(MessageDetailActivity::class.java, nextStarted(main)).get()
        Host.waitFor { detail.tv_title.text.isNotEmpty() }
        assertTrue(detail.findViewById<View>(R.id.base_title).isShown)
        assertEquals(listOf("消息详情", m.title, m.subTitle), listOf(detail.findViewById<TextView>(R.id.title_tv_title), detail.tv_title, detail.tv_sub_title).map { it.text.toString() })
        // The content is shown as rendered text, without raw paragraph tags.
        assertTrue(detail.tv_content.text.isNotEmpty() && !detail.tv_content.text.contains("<p>"))
        Host.waitFor { detail.iv_pic.drawable != null }
        // opening it marked it read
        assertEquals(2, serverList()[0].status)

        // a deleted message: the status check stops before the detail
        val gone = serverList()[1]
        // Deletes through the service, so the screen opens a message that no longer exists.
        service.deleteMessage(MessageDeleteRequest().apply { userMessageId = gone.id }).blockingFirst()
        val empty = launch(MessageDetailActivity::class.java, MessageDetailActivity.createIntent(main, gone.messageInstationId)).get()
        Host.settle()
        // After settling, the title is still empty because the detail was never filled.
        assertEquals("", empty.tv_title.text.toString())
    }
}
