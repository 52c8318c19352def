/*
 * Covers the wallet screen: the masked balance, the income, outcome and withdrawal lists with
 * paging, a next page that fails to load, and what the withdraw button does for different users
 * and server switches. list finds the list fragment tagged with its tab index. open waits until
 * the withdraw button is enabled, as the sign the screen is ready. Expected values are computed
 * from the server's state. Helpers such as withConfig, started and clickRow drive config switches,
 * started screens and rows.
 */
package com.valleto.voicemountain.wallet

import android.view.*
import com.valleto.voicemountain.*
import com.valleto.voicemountain.base.MMiddleAlertDialog
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.mine.service.*
import com.valleto.voicemountain.mine.wallet.*
import com.valleto.voicemountain.mine.withdraw.*
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.SpProvider
import kotlinx.android.synthetic.main.activity_wallet.*
import kotlinx.android.synthetic.main.fragment_wallet_list.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.money
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class WalletTest {

    private fun WalletActivity.list(index: Int): WalletListFragment {
        // A tab's fragment may be attached after the screen starts, so it is waited for before the
        // cast.
        Host.waitFor { supportFragmentManager.findFragmentByTag("$index") != null }
        return supportFragmentManager.findFragmentByTag("$index") as WalletListFragment
    }

    private fun open(): WalletActivity = launch(WalletActivity::class.java).get().also { w -> Host.waitFor { w.btn_withdraw.isEnabled } }

    @Test
    fun walletShowsTheBalanceAndListsAndOpensAMonth() {
        login()
        // With show_amount false the balance stays masked until the eye is tapped.
        SpProvider.spUtils.putBoolean("show_amount", false)
        val wallet = open()
        assertEquals("****", wallet.tv_amount.text.toString())
        wallet.iv_eye_hint.performClick()
        // The balance is the sum of the user's settlements not yet tied to a withdrawal, formatted
        // by money.
        val balance = Host.server.state { money(settlements.filter { it.userId == seedUser().id && it.tradeNo == null }.sumOf { it.amount }) }
        assertEquals("￥ $balance", wallet.tv_amount.text.toString())
        // A second wallet also shows the amount unmasked, so the eye choice is remembered.
        assertEquals("￥ $balance", open().tv_amount.text.toString())

        val income = wallet.list(0)
        Host.waitFor { income.rv_list.adapter!!.itemCount > 0 }
        val incomes = Host.server.state { incomes.count { it.userId == seedUser().id } }
        // The first row is a four-digit year heading.
        assertTrue(income.rv_list.allTexts()[0].matches(Regex("\\d{4}")))
        // Fewer rows than incomes prove that only a first page was loaded. Scrolling to the end
        // must then load the rest, until every income shows a price.
        assertTrue(income.rv_list.adapter!!.itemCount < incomes)
        income.rv_list.scrollToEnd()
        Host.waitFor { income.rv_list.allTexts().count { it.startsWith("￥ ") } == incomes }

        wallet.tab_outcome.performClick()
        // The user has no outcomes, so that list shows its empty view.
        assertEquals(View.VISIBLE, wallet.list(1).view_empty.visibility)

        wallet.tab_withdraw.performClick()
        val records = wallet.list(2)
        Host.waitFor { records.rv_list.adapter!!.itemCount > 0 }
        val texts = records.rv_list.allTexts()
        // Row 0 is the year heading and row 1 a month; tapping the month opens that month's
        // withdrawals.
        assertTrue(texts[0].matches(Regex("\\d{4}")) && texts[1].endsWith("月"))
        records.rv_list.clickRow(1)
        val month = started(wallet, WithdrawMonthActivity::class.java).getStringExtra("dateTime")!!
        // dateTime is read as a four-digit year followed by the month, so a value ending in 09
        // gives 9, which must match the row's month text.
        assertEquals(texts[1], "${month.substring(4).toInt()}月")
    }

    @Test
    fun aNextPageLostToTheNetworkKeepsTheListShown() {
        login()
        val income = open().list(0)
        Host.waitFor { income.rv_list.adapter!!.itemCount > 0 }
        val shown = income.rv_list.adapter!!.itemCount
        // nothing listens on a port just given back
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Pointing the client there makes the next page fail to load. The finally block restores
        // the server address for later tests.
        DataProvider.reloadBaseUrl("http://127.0.0.1:$closed/")
        try {
            income.rv_list.scrollToEnd()
            // The error toast names the unreachable port.
            Host.waitFor { lastToast()?.contains("$closed") == true }
        } finally {
            DataProvider.reloadBaseUrl(Host.server.baseUrl)
        }
        // A failed next page must neither show the empty view nor drop the rows already listed.
        assertEquals(View.GONE, income.view_empty.visibility)
        assertEquals(shown, income.rv_list.adapter!!.itemCount)
    }

    @Test
    fun noBalanceNoWithdraw() {
        // The account meets the withdrawal conditions but has no settlements, so the balance is
        // zero and the button stays disabled.
        freshUser { withdrawable(it) }
        SpProvider.spUtils.putBoolean("show_amount", true)
        val wallet = launch(WalletActivity::class.java).get()
        Host.waitFor { wallet.tv_amount.text == "￥ 0.00" }
        assertFalse(wallet.btn_withdraw.isEnabled)
    }

    @Test
    fun singleServiceHintAppliesOrContinuesAndIsRemembered() {
        // Clearing haohuoStatus after withdrawable set it is what makes the single-service hint
        // appear.
        val user = freshUser { withdrawable(it, 7 to "20.00"); it.haohuoStatus = null }
        val wallet = open()
        wallet.btn_withdraw.performClick()
        Host.waitFor { lastDialog() is SingleServiceHintDialog }
        // The positive button leads to applying for the service.
        lastDialog()!!.findViewById<View>(R.id.btn_positive).performClick()
        started(wallet, ApplyServiceActivity::class.java)

        wallet.btn_withdraw.performClick()
        Host.waitFor { lastDialog() is SingleServiceHintDialog }
        val hint = lastDialog()!!
        hint.findViewById<View>(R.id.btn_check).performClick()
        // Ticking the box stores a flag keyed by the user's phone. The negative button then
        // continues to the type screen.
        assertTrue(SpProvider.spUtils.getBoolean("${user.phone}_single_service_hint"))
        hint.findViewById<View>(R.id.btn_negative).performClick()
        started(wallet, WithdrawTypeActivity::class.java)

        // not reminded again for this phone
        wallet.btn_withdraw.performClick()
        // With the flag stored, the type screen opens and no dialog is shown.
        started(wallet, WithdrawTypeActivity::class.java)
        assertNull(lastDialog())
    }

    @Test
    fun theServersJudgementShowsTheUpgradingDialogOrOpensTheTypeScreen() {
        login()
        val wallet = open()
        // Draining the starts so far means the check after the loop sees only starts caused by the
        // taps inside it.
        startedNames(wallet)
        // Each switch is on only for its own round. It must make the upgrading dialog appear,
        // which cannot be cancelled and closes on its button.
        for ((key, value) in listOf("allClose" to 1, "channelType" to 3)) withConfig(key, value) {
            wallet.btn_withdraw.performClick()
            Host.waitFor { lastDialog() is MMiddleAlertDialog }
            val dialog = lastDialog()!!
            assertEquals(UPGRADING, dialog.text(R.id.tv_title))
            assertFalse(shadowOf(dialog).isCancelable)
            dialog.findViewById<View>(R.id.btn_positive).performClick()
            assertFalse(dialog.isShowing)
        }
        // Neither refusal may start a screen. Once both switches are restored, the tap opens the
        // type screen.
        assertEquals(listOf<String>(), startedNames(wallet))
        wallet.btn_withdraw.performClick()
        started(wallet, WithdrawTypeActivity::class.java)
    }
}
