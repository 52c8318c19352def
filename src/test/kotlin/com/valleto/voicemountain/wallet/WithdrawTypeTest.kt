/*
 * Robolectric tests of the withdrawal channel screen: which channel entries it shows, which bank
 * card it preselects, and what it sends to the withdrawal form. channels() reads the visible
 * channel labels in a fixed order, and open() waits until the card line has loaded. The first test
 * checks the default card against the server's own card list, swaps in another card through the
 * card picker and checks the form's extras. The second test checks that a refused channel is
 * hidden and that an unopened one opens its application status instead of being selected.
 */
package com.valleto.voicemountain.wallet

import android.support.v7.widget.RecyclerView
import android.view.*
import com.google.gson.JsonObject
import com.valleto.voicemountain.*
import com.valleto.voicemountain.bankcard.BankcardListActivity
import com.valleto.voicemountain.bean.*
import com.valleto.voicemountain.event.WithdrawEvent
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.mine.service.*
import com.valleto.voicemountain.mine.withdraw.*
import kotlinx.android.synthetic.main.activity_withdraw_type.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.*

@RunWith(RobolectricTestRunner::class)
class WithdrawTypeTest {

    // The four views are read in this fixed order and only visible ones are kept, so the expected
    // lists check order as well as presence.
    private fun WithdrawTypeActivity.channels() = listOf(tv_channel_hao_huo, tv_channel_qing_tuan, tv_channel_yfg, tv_channel_lian_lian)
        .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    // The card text is filled in asynchronously, so open() waits for the card tail marker to
    // appear.
    private fun open() = launch(WithdrawTypeActivity::class.java).get().also { t -> Host.waitFor { t.tv_bankcard.text.contains("尾号") } }

    @Test
    fun aChannelAndAnotherCardOpenTheFormAndWithdrawEventCloses() {
        login()
        val type = open()
        assertEquals(listOf("个体工商户提现", "青团提现", "易分工提现", "连连提现"), type.channels())
        // the card of the last withdrawal, which the server lists first
        val last = Host.server.state { bankcardList2(Call(seedUser(), "", JsonObject(), mapOf())) as JsonObject }
        assertTrue(type.tv_bankcard.text.endsWith("(尾号${last.arr("list")[0].asJsonObject.str("bankCard")!!.takeLast(4)})"))
        // Pressing next with no channel selected only shows a toast.
        type.btn_next.performClick()
        assertEquals("请选择提现方式", lastToast())

        type.tv_channel_lian_lian.performClick()
        assertTrue(type.tv_channel_lian_lian.isSelected)
        type.btn_bankcard.performClick()
        val pick = started(type, BankcardListActivity::class.java)
        val cards = launch(BankcardListActivity::class.java, pick).get()
        val rows = cards.findViewById<RecyclerView>(R.id.rv_bankcard)
        Host.waitFor { rows.adapter!!.itemCount > 2 }
        rows.clickRow(1)
        // Robolectric does not pass results between activities, so the picker's result code and
        // intent are handed to the channel screen by hand.
        shadowOf(type).receiveResult(pick, shadowOf(cards).resultCode, shadowOf(cards).resultIntent)
        val card = shadowOf(cards).resultIntent.getSerializableExtra("bankcard") as BankcardBean
        assertTrue(type.tv_bankcard.text.endsWith("(尾号${card.bankCard!!.takeLast(4)})"))

        type.btn_next.performClick()
        val form = started(type, WithdrawActivity::class.java)
        // The -1 default makes a missing extra fail the comparison.
        assertEquals(listOf(1000, 1000, card.id), listOf("pay_channel", "withdraw_channel", "bank_card_id").map { form.getIntExtra(it, -1) })
        // Posting WithdrawEvent is enough to close the channel screen.
        EventBus.getDefault().post(WithdrawEvent())
        assertTrue(type.isFinishing)
    }

    @Test
    fun refusedChannelsAreHiddenAndAnUnopenedSingleServiceShowsItsStatus() {
        freshUser { withdrawable(it); it.haohuoStatus = 2 }
        // With yfengongStatus set to 1 the YFG entry is expected to be hidden, and with
        // haohuoStatus 2 the business entry stays visible but opens its failed application status.
        val type = withConfig("yfengongStatus", 1) { open() }
        assertEquals(listOf("个体工商户提现", "青团提现", "连连提现"), type.channels())
        type.tv_channel_hao_huo.performClick()
        assertFalse(type.tv_channel_hao_huo.isSelected)
        val status = launch(ServiceApplyResultActivity::class.java, started(type, ServiceApplyResultActivity::class.java)).get()
        assertEquals(listOf("申请失败", "个体工商户申请失败"), Host.texts(status.findViewById(R.id.base_content)))
    }
}
