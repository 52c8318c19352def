/*
 * Tests the withdrawal form: choosing settlements and coupons, tax estimates and limits, the
 * filters, the YFG agreement and authorisation, and the server's refusals. open launches
 * WithdrawActivity for a channel with the user's first card that is not deleted, and waits until
 * both the rows and the coupon hint have loaded. select taps rows and waits for any dialog to
 * close, while chooseCoupon and submit drive the coupon list and the result screen. Accounts come
 * from freshUser with withdrawable, or from the seeded accounts. Server switches change only
 * inside withConfig, so some tests open the form inside it and check the form after it is
 * restored.
 */
package com.valleto.voicemountain.wallet

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.TextView
import com.valleto.voicemountain.*
import com.valleto.voicemountain.base.MMiddleAlertDialog
import com.valleto.voicemountain.bean.*
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.mine.redpacket.CouponListActivity
import com.valleto.voicemountain.mine.wallet.WalletActivity
import com.valleto.voicemountain.mine.withdraw.*
import kotlinx.android.synthetic.main.activity_withdraw.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.*
import java.math.BigDecimal
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class WithdrawFormTest {

    private fun open(channel: Int, user: User): WithdrawActivity {
        // A card marked deleted is skipped, which lets the refusal test swap to a new card.
        val card = Host.server.state { cards.first { it.userId == user.id && !it.deleted } }
        val form = launch(WithdrawActivity::class.java, WithdrawActivity.createIntent(RuntimeEnvironment.getApplication(), channel, channel, card.id)).get()
        Host.waitFor { form.rv_list.adapter!!.itemCount > 0 && form.tv_coupon_hint.visibility == View.VISIBLE }
        return form
    }

    private fun WithdrawActivity.select(vararg rows: Int) {
        rows.forEach { rv_list.clickRow(it) }
        // A tap may raise a dialog, so the next step waits until the latest one is no longer
        // showing.
        Host.waitFor { ShadowDialog.getLatestDialog()?.isShowing != true }
    }

    /** The first usable coupon, picked in the coupon list (select mode). */
    private fun WithdrawActivity.chooseCoupon(): CouponBean {
        tv_coupon_hint.performClick()
        val pick = started(this, CouponListActivity::class.java)
        val screen = launch(CouponListActivity::class.java, pick).get()
        val rows = screen.findViewById<RecyclerView>(R.id.rv_list)
        // Rows are bound off screen with row to find the first one whose check hint is visible,
        // which marks a usable coupon. That row is then laid out and tapped.
        rows.clickRow((0 until rows.adapter!!.itemCount).first { rows.row(it).findViewById<View>(R.id.iv_check_hint).visibility == View.VISIBLE })
        screen.findViewById<View>(R.id.btn_check).performClick()
        // The list's result is handed back to the form as the framework would deliver it. The
        // chosen coupon is read from its coupon extra.
        shadowOf(this).receiveResult(pick, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        return shadowOf(screen).resultIntent.getSerializableExtra("coupon") as CouponBean
    }

    /** Submits and returns the result screen's intent. */
    private fun WithdrawActivity.submit(): Intent {
        btn_submit.performClick()
        // started passes over other starts and waits for the result screen.
        return started(this, WithdrawResultActivity::class.java)
    }

    private val WithdrawActivity.desc get() = tv_withdraw_amount_desc.text.toString()

    /**
     * Only texts starting with the currency sign are kept, one per settlement row.
     */
    private fun WithdrawActivity.prices() = rv_list.allTexts().filter { it.startsWith("￥") }

    /**
     * Opens the date picker for the field, sets it to the given number of days before today,
     * confirms and lets the form apply it.
     */
    private fun WithdrawActivity.pickDate(field: TextView, daysAgo: Int) {
        field.performClick()
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle(50)
    }

    @Test
    fun withdrawsWorksWithACouponDroppedOnAChangeAndTheResultReloadsTheWallet() {
        login()
        val wallet = launch(WalletActivity::class.java).get()
        wallet.findViewById<View>(R.id.tab_withdraw).performClick()
        // Sorted newest first to match the form's row order, so row 0 is the latest settlement.
        val works = Host.server.state { settlements.filter { it.userId == seedUser().id && it.tradeNo == null }.sortedByDescending { it.time } }
        val form = open(1000, seedUser())
        assertEquals(works.map { "￥ ${money(it.amount)}" }, form.prices())
        form.select(0)
        var coupon = form.chooseCoupon()
        // With a coupon, the total is the settlement plus the coupon: a 20.00 settlement with a 5
        // coupon reads 25.00.
        assertTrue(form.desc.startsWith("1个结算，共${money(works[0].amount + coupon.amount!!.toBigDecimal())}元(红包+${coupon.amount}元，"))
        assertEquals("已选择1个红包", form.tv_coupon_hint.text.toString())
        // another selection drops the coupon
        form.select(1)
        val two = works[0].amount + works[1].amount
        assertTrue(form.desc.startsWith("2个结算，共${money(two)}元(预计扣除个税"))
        assertTrue(form.tv_coupon_hint.text.endsWith("个红包可用"))

        // The coupon is chosen again after the final selection so that it goes into the
        // submission.
        coupon = form.chooseCoupon()
        val total = money(two + coupon.amount!!.toBigDecimal())
        val shown = form.submit()
        val result = shown.getSerializableExtra("result") as WithdrawResponse
        // Status 1, and a trade amount of both settlements plus the coupon.
        assertEquals(listOf(1, total), listOf(result.status, result.tradeAmount))
        // The form finishes once the result screen has started.
        assertTrue(form.isFinishing)
        // The server marks the coupon as used by this withdrawal's trade number.
        assertEquals(result.tradeNo, Host.server.state { coupons.first { it.id == coupon.id }.usedBy })

        val screen = launch(WithdrawResultActivity::class.java, shown).get()
        assertEquals(listOf("申请成功", "￥$total", "${result.bankName} (${result.bankCard!!.takeLast(4)})"),
            listOf(R.id.tv_title, R.id.tv_amount, R.id.tv_bank).map { screen.findViewById<TextView>(it).text.toString() })
        // The counter is registered only around the tap, so exactly one WithdrawEvent must come
        // from the result screen's button.
        val events = Events().also { EventBus.getDefault().register(it) }
        screen.findViewById<View>(R.id.btn_withdraw_big).performClick()
        EventBus.getDefault().unregister(events)
        assertTrue(events.count == 1 && screen.isFinishing)
        // The expected month row sums this month's withdrawals that did not fail, now including
        // the new one.
        val month = Host.server.state {
            money(withdrawals.filter { it.userId == seedUser().id && it.status !in FAILED && yyyyMM(it.createTime) == yyyyMM(now()) }.sumOf { it.amount })
        }
        // The wallet's withdrawal list, tagged 2, must reload to show the new monthly sum.
        val records = wallet.supportFragmentManager.findFragmentByTag("2")!!.view!!.findViewById<RecyclerView>(R.id.rv_list)
        Host.waitFor { records.allTexts().contains("￥ $month") }
    }

    @Test
    fun taxIsEstimatedOnChannel1000AndTheLimitWarns() {
        // Rows are newest first: 3000.00, 2500.00, then 600.00, so row 2 is the 600.00 one.
        val user = freshUser { withdrawable(it, 7 to "3000.00", 4 to "2500.00", 16 to "600.00") }
        var form = open(1000, user)
        assertEquals(View.VISIBLE, form.btn_tax_hint.visibility)
        form.select(2)
        assertEquals("1个结算，共600.00元(预计扣除个税0.00元)", form.desc)
        form.select(0)
        // Adding row 0 makes 600.00 plus 3000.00, 3600.00, with an estimate of 560.00. This is
        // still within the limits, so submitting stays enabled.
        assertEquals("2个结算，共3600.00元(预计扣除个税560.00元)", form.desc)
        assertTrue(form.btn_submit.isEnabled)
        form.select(1)
        // Adding 2500.00 makes 6100.00, above the single limit of 5000.0, so the warning appears
        // and submit is disabled.
        assertEquals("3个结算，共6100.00元(预计扣除个税976.00元)", form.desc)
        assertEquals("单笔不超过5000.0，单日不超过10000.0，单月不超过30000.0，您已超额，请调整选择", form.tv_warning.text.toString())
        assertFalse(form.btn_submit.isEnabled)

        // The form is opened while the switch is on and keeps the tax-free state after withConfig
        // restores it, so the estimate reads 0.00.
        form = withConfig("withdrawTaxFree", 1) { open(1000, user) }
        form.iv_all_check.performClick()
        assertEquals("3个结算，共6100.00元(预计扣除个税0.00元)", form.desc)

        // Channel 1010 shows neither a tax estimate nor the tax hint.
        form = open(1010, user)
        form.iv_all_check.performClick()
        assertEquals("3个结算，共6100.00元", form.desc)
        assertEquals(View.GONE, form.btn_tax_hint.visibility)
    }

    @Test
    fun filtersByWorkDateAndAmountAndAskForBothBounds() {
        // One to four days back: 86.50 (work 7), 24.00 (work 4), 42.00 (work 7) and 300.00 (work
        // 16).
        val user = freshUser { withdrawable(it, 7 to "86.50", 4 to "24.00", 7 to "42.00", 16 to "300.00") }
        val form = open(1000, user)
        form.btn_work_type.performClick()
        assertEquals(listOf("全部工作", "自动驾驶车辆图片标注", "方言短句文本采集", "客服通话质检"), form.rv_work_type.allTexts())
        // Entry 1 is the work type of 86.50 and 42.00. Picking it a second time brings all four
        // rows back.
        form.rv_work_type.clickRow(1)
        assertEquals(listOf("￥ 86.50", "￥ 42.00"), form.prices())
        form.btn_work_type.performClick()
        form.rv_work_type.clickRow(1)
        assertEquals(4, form.prices().size)

        form.btn_date.performClick()
        form.btn_date_ensure.performClick()
        assertEquals("请输入起始时间", lastToast())
        // With only a start date set, the end date is still required.
        form.pickDate(form.tv_date_start, 3)
        form.btn_date_ensure.performClick()
        assertEquals("请输入结束时间", lastToast())
        form.pickDate(form.tv_date_end, 2)
        form.btn_date_ensure.performClick()
        // From three to two days ago covers 24.00 and 42.00.
        assertEquals(listOf("￥ 24.00", "￥ 42.00"), form.prices())
        form.btn_date.performClick()
        // A start later than the current end, or an end earlier than the current start, is refused
        // with a toast.
        form.pickDate(form.tv_date_start, 1)
        assertEquals("起始日期不能晚于结束日期，请重新选择", lastToast())
        form.pickDate(form.tv_date_end, 4)
        assertEquals("结束日期不能早于起始日期，请重新选择", lastToast())
        // Reset clears the date filter, and tapping the shade closes the panel.
        form.btn_date_reset.performClick()
        assertEquals(4, form.prices().size)
        form.view_shade.performClick()

        form.btn_price.performClick()
        form.btn_price_ensure.performClick()
        assertEquals("请输入最低金额", lastToast())
        // A lone dot does not count as a lowest amount.
        form.et_price_start.setText(".")
        form.et_price_end.setText("100")
        form.btn_price_ensure.performClick()
        assertEquals("请输入最低金额", lastToast())
        form.et_price_start.setText("40")
        form.et_price_end.setText("")
        form.btn_price_ensure.performClick()
        assertEquals("请输入最高金额", lastToast())
        form.et_price_end.setText("100")
        form.btn_price_ensure.performClick()
        // From 40 to 100 keeps 86.50 and 42.00 and leaves out 24.00 and 300.00.
        assertEquals(listOf("￥ 86.50", "￥ 42.00"), form.prices())
    }

    /** Submits the first row; what then shows: a dialog's title, or the result screen's title and text. */
    private fun WithdrawActivity.answer(): List<String?> {
        select(0)
        btn_submit.performClick()
        var shown: Intent? = null
        // Whichever comes first ends the wait: a dialog, or a started screen, which is kept in
        // shown.
        Host.waitFor { lastDialog() is MMiddleAlertDialog || nextStarted(this)?.also { shown = it } != null }
        // With no started screen, the elvis returns the dialog title alone. Otherwise the result
        // screen is launched, and its title and text are read.
        val result = shown?.let { launch(WithdrawResultActivity::class.java, it).get() } ?: return listOf(lastDialog()!!.text(R.id.tv_title))
        return listOf(R.id.tv_title, R.id.tv_desc).map { result.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun theYfgAgreementOpensYfgThenTheAuthorisationAndTheContractComeBeforeThePayout() {
        login(YFG_UNOPENED)
        val user = seedUser(YFG_UNOPENED)
        // This seeded account has not opened YFG, so submitting on channel 4000 brings up the
        // agreement.
        val form = open(4000, user)
        // 17000.00: above channel 4000's monthly limit, within the YFG allowance
        form.select(0, 1)
        form.btn_submit.performClick()
        val dialog = lastDialog() as YFGServiceApplyDialog
        assertTrue(dialog.text(R.id.tv_message)!!.contains("月提现额可升至98000.00元（为防止恶意提现和洗钱行为，单日最高提现额为20000.00元）"))
        val agree = dialog.findViewById<View>(R.id.btn_positive)
        // The agree button stays disabled until the check box is ticked.
        assertFalse(agree.isEnabled)
        dialog.findViewById<View>(R.id.iv_check_hint).performClick()
        // agreed: YFG is open for the user, and the server asks for the authorisation
        agree.performClick()
        // authoriseYfg runs the authorisation screen with two pictures and hands its result back
        // to the form, after which the result screen starts.
        authoriseYfg(form, started(form, YFGAuthActivity::class.java))
        val shown = started(form, WithdrawResultActivity::class.java)
        val result = shown.getSerializableExtra("result") as WithdrawResponse
        // Afterwards the server holds status 2 with the user verified and signed. The withdrawal
        // goes out on channel 4010, though the form was opened on 4000.
        assertEquals(listOf(2, true, true, 4010), Host.server.state {
            listOf(user.yfengongStatus, user.yfgVerified, user.yfgSigned, withdrawals.first { it.tradeNo == result.tradeNo }.payChannel)
        })
        assertEquals("正在提交申请", launch(WithdrawResultActivity::class.java, shown).get().findViewById<TextView>(R.id.tv_title).text.toString())
    }

    @Test
    fun refusalsOfChannelCardAndYfgShowOnTheirScreens() {
        val user = freshUser { withdrawable(it, 7 to "100.00") }
        // With haohuoClose on, channel 4000 is refused with a dialog, so answer returns just its
        // title.
        assertEquals(listOf("抱歉，个体工商户提现通道暂时无法服务，请试试其它提现方式。"), withConfig("haohuoClose", 1) { open(4000, user).answer() })
        // a card whose payout failed before
        val card = Host.server.state { cards.first { it.userId == user.id } }
        // A withdrawal with status 302 on this card stands for an earlier failed payout.
        Host.server.state { withdrawals += Withdrawal(tradeNo(now()), user.id, 1000, card.id, card.bankName, card.bankCard, emptyList(),
            BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ZERO, 302, now()) }
        // On channel 1000 the attempt then reaches the result screen with the failure title.
        assertEquals(listOf("申请失败", "1"), open(1000, user).answer())
        // YFG checks the card: a number ending in the failing suffix
        Host.server.state {
            // The old card is marked deleted so open picks the new one. YFG is marked verified and
            // signed so that channel 4010 gets as far as checking the card.
            card.deleted = true
            cards += Card(nextId(), user.id, "中国工商银行", "6222021009990000", "", "1020000", "", "")
            user.yfgVerified = true
            user.yfgSigned = true
        }
        assertEquals(listOf("申请失败", "易分工打款失败：银行卡信息有误，请更换银行卡"), open(4010, user).answer())
    }

    @Test
    fun theSeededElderIsRefusedTheYfgContractAndTheUsedUpMonthStopsAResubmission() {
        login(ELDER)
        val user = seedUser(ELDER)
        // On channel 4010 the seeded elder is refused the contract, shown on the result screen.
        assertEquals(listOf("申请失败", "年满60周岁，无法签订易分工自由职业者协议"), open(4010, user).answer())
        // its failed withdrawal, again on channel 1000, whose monthly limit is used up
        val (failed, card) = Host.server.state { withdrawals.first { it.userId == user.id && it.status == 302 } to cards.first { it.userId == user.id && !it.deleted } }
        val again = launch(ReWithdrawActivity::class.java, ReWithdrawActivity.createReWithdrawIntent(RuntimeEnvironment.getApplication(), failed.tradeNo, 1000, card.id)).get()
        // More than one row means the failed withdrawal's data has loaded.
        Host.waitFor { again.findViewById<RecyclerView>(R.id.rv_list).adapter!!.itemCount > 1 }
        again.findViewById<View>(R.id.btn_next).performClick()
        Host.waitFor { lastDialog() is MMiddleAlertDialog }
        // Resubmitting on channel 1000 hits this account's used-up monthly quota.
        assertEquals("您本月的提现额度已用完。请试试其它提现方式。", lastDialog()!!.text(R.id.tv_title))
    }

    @Test
    fun aClosedWithdrawalAtSubmitShowsTheUpgradingDialogAndLeaves() {
        val form = open(1000, freshUser { withdrawable(it, 7 to "100.00") })
        form.select(0)
        // The switch is on only while submitting. The dialog is returned after the switch is
        // restored, and tapping its button still finishes the form.
        val dialog = withConfig("allClose", 1) {
            form.btn_submit.performClick()
            Host.waitFor { lastDialog() is MMiddleAlertDialog }
            lastDialog()!!
        }
        assertEquals(UPGRADING, dialog.text(R.id.tv_title))
        dialog.findViewById<View>(R.id.btn_positive).performClick()
        assertTrue(form.isFinishing)
    }

    @Test
    fun aRefusedYfgVerificationShowsItsMessage() {
        val user = freshUser { withdrawable(it) }
        // Without certification, the server refuses the YFG verification.
        Host.server.state { user.cert = null }
        // Launched without a request intent, since only the pictures and the next step are
        // exercised.
        val auth = launch(YFGAuthActivity::class.java).get()
        sendYfgPictures(auth)
        Host.waitFor { lastToast() == "认证失败，请重新认证" }
        // A refusal keeps the screen open for another try.
        assertFalse(auth.isFinishing)
    }
}
