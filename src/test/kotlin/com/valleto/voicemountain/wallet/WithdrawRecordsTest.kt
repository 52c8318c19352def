/*
 * Robolectric tests of the withdrawal result, monthly list, record detail, work list and
 * re-withdraw screens, run against the stub server held by Host. Each test sets up a user with
 * login or freshUser, reads its expected values from server state through Host.server.state,
 * launches a screen, and uses Host.waitFor to wait for its asynchronous load before comparing the
 * shown texts. To move between screens, a test takes the intent the current activity started
 * (started) and launches the target with it, so each screen gets its input from the one before.
 * The first test counts posted events with an EventBus subscriber and unregisters it in finally so
 * later tests start without it.
 */
package com.valleto.voicemountain.wallet

import android.app.*
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.TextView
import com.valleto.voicemountain.*
import com.valleto.voicemountain.bean.*
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.mine.withdraw.*
import kotlinx.android.synthetic.main.activity_withdraw_result.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.*
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class WithdrawRecordsTest {

    private val context get() = RuntimeEnvironment.getApplication()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.rows(): RecyclerView = findViewById(R.id.rv_list)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun result(response: WithdrawResponse) = launch(WithdrawResultActivity::class.java, WithdrawResultActivity.createIntent(context, response)).get()

    @Test
    fun resultShowsFailureAndUpgradingAndItsButtonsPostWithdrawEvent() {
        Host.start()
        val events = Events().also { EventBus.getDefault().register(it) }
        try {
            // Each failing response is paired with the button expected to close its screen: status
            // 2 with failNum closes with btn_back, and status 4 with yfengongWithdrawMsg closes
            // with btn_withdraw.
            for ((response, exit) in listOf(WithdrawResponse(status = 2, failNum = "2") to R.id.btn_back,
                    WithdrawResponse(status = 4, yfengongWithdrawMsg = "易分工打款失败") to R.id.btn_withdraw)) {
                val screen = result(response)
                // Both cases show the same title, and the description is failNum when it is set,
                // otherwise yfengongWithdrawMsg.
                assertEquals(listOf("申请失败", response.failNum ?: response.yfengongWithdrawMsg), listOf(screen.text(R.id.tv_title), screen.text(R.id.tv_desc)))
                screen.click(exit)
                assertTrue(screen.isFinishing)
            }
            // Each of the two exit clicks is expected to post exactly one event.
            assertEquals(2, events.count)

            // Status 52 shows a dialog with the UPGRADING message instead of the failure texts,
            // and its positive button closes the screen and posts a third event.
            val upgrading = result(WithdrawResponse(status = 52))
            val dialog = lastDialog()!!
            assertEquals(UPGRADING, dialog.text(R.id.tv_message))
            dialog.findViewById<View>(R.id.btn_positive).performClick()
            assertTrue(upgrading.isFinishing)
            assertEquals(3, events.count)
        } finally {
            EventBus.getDefault().unregister(events)
        }
    }

    @Test
    fun aMonthListsItsWithdrawalsAndOpensTheDetailAndItsWorks() {
        login()
        // The seed user's earliest withdrawal chooses the month that is opened, and its values are
        // the expected first row.
        val paid = Host.server.state { withdrawals.filter { it.userId == seedUser().id }.minByOrNull { it.createTime }!! }
        val month = launch(WithdrawMonthActivity::class.java, WithdrawMonthActivity.createIntent(context, yyyyMM(paid.createTime))).get()
        Host.waitFor { month.rows().adapter!!.itemCount > 0 }
        assertEquals("月累计提现金额:\t￥${money(paid.amount)}", month.text(R.id.tv_month_amount))
        // The first five texts of the first row are the settlement count, amount, time, status and
        // tax deduction.
        assertEquals(listOf("4个结算", "￥${money(paid.amount)}", ts(paid.createTime), "打款成功", "个税扣除:\t\t￥${money(paid.tax)}"),
            month.rows().allTexts().take(5))

        month.rows().clickRow(0)
        // Robolectric only records a started intent, so the test launches the target activity with
        // it itself.
        val detail = launch(WithdrawRecordDetailActivity::class.java, started(month, WithdrawRecordDetailActivity::class.java)).get()
        // The trade number appearing shows that the detail has finished loading.
        Host.waitFor { detail.text(R.id.tv_no) == paid.tradeNo }
        assertEquals(listOf("打款成功", "${paid.bankName}\t\t(尾号${paid.bankCard.takeLast(4)})", "4个结算，涉及3个工作"),
            listOf(R.id.tv_status, R.id.tv_bank, R.id.tv_detail_desc).map { detail.text(it) })
        // A paid record hides the resubmit button, which the last test shows visible for a failed
        // one.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btn_withdraw).visibility)

        detail.click(R.id.btn_detail)
        val works = launch(WithdrawWorkListActivity::class.java, started(detail, WithdrawWorkListActivity::class.java)).get()
        Host.waitFor { works.rows().adapter!!.itemCount > 0 }
        // Keeping only texts that start with the currency sign leaves the four work amounts, in
        // list order.
        assertEquals(listOf("￥ 220.00", "￥ 198.00", "￥ 45.00", "￥ 60.00"), works.rows().allTexts().filter { it.startsWith("￥") })
    }

    @Test
    fun aMonthsNetAmountIsTheExactDifference() {
        freshUser { withdrawals += Withdrawal("T${nextId()}", it.id, 1000, 0, "", "", listOf(), BigDecimal.ZERO, "65749.76".toBigDecimal(), "12.34".toBigDecimal(), 200, now()) }
        val month = launch(WithdrawMonthActivity::class.java, WithdrawMonthActivity.createIntent(context, yyyyMM(now()))).get()
        Host.waitFor { month.rows().adapter!!.itemCount > 0 }
        // 65749.76 − 12.34 = 65737.42, and the BigDecimal amounts make this expected difference
        // exact to the cent.
        assertEquals("￥65737.42" to "￥12.34", month.text(R.id.tv_account_amount) to month.text(R.id.tv_tax_amount))
    }

    @Test
    fun aFailedSingleServiceWithdrawalIsResubmittedAfterTheYfgAuthorisation() {
        login()
        // Clearing the YFG verification makes the resubmit go through the authorisation screen;
        // the record picked is the seeded one on channel 4000 with status 302.
        val failed = Host.server.state {
            seedUser().yfgVerified = false
            withdrawals.first { it.userId == seedUser().id && it.payChannel == 4000 && it.status == 302 }
        }
        val detail = launch(WithdrawRecordDetailActivity::class.java, WithdrawRecordDetailActivity.createIntent(context, failed.tradeNo)).get()
        // The resubmit button becomes visible only after the failed record has loaded.
        Host.waitFor { detail.findViewById<View>(R.id.btn_withdraw).visibility == View.VISIBLE }
        assertEquals(failed.reason, detail.text(R.id.tv_hint))
        detail.click(R.id.btn_withdraw)

        val type = launch(WithdrawTypeActivity::class.java, started(detail, WithdrawTypeActivity::class.java)).get()
        Host.waitFor { type.text(R.id.tv_bankcard).contains("尾号") }
        type.click(R.id.tv_channel_yfg)
        type.click(R.id.btn_next)
        val next = started(type, ReWithdrawActivity::class.java)
        val again = launch(ReWithdrawActivity::class.java, next).get()
        // The list holds one summary row plus one row per settlement id of the failed record.
        Host.waitFor { again.rows().adapter!!.itemCount == 1 + failed.settleIds.size }
        // The summary row shows amount minus tax.
        assertEquals("实际到账: ￥${money(failed.amount - failed.tax)}", again.rows().allTexts()[0])

        again.click(R.id.btn_next)
        authoriseYfg(again, started(again, YFGAuthActivity::class.java))
        // then YFG makes its contract (3: the app submits again), and the payout is being submitted with YFG
        val result = started(again, WithdrawResultActivity::class.java).getSerializableExtra("result") as WithdrawResponse
        assertEquals(3, result.status)
        // The record read before the resubmit is expected to show status 301, channel 4010 and the
        // card id that the type screen passed to ReWithdrawActivity.
        assertEquals(listOf(301, 4010, next.getIntExtra("bank_card_id", -1)), listOf(failed.status, failed.payChannel, failed.cardId))
        // The re-withdraw screen and the channel screen both close once the resubmit succeeds.
        assertTrue(again.isFinishing && type.isFinishing)
    }
}
