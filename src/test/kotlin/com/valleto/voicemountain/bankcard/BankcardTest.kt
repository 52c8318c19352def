/*
 * Tests the bank card list, add and check screens against the host's server. Each test starts from
 * a new account whose certification has already passed. Cards are bound, listed and unbound
 * through direct DataService calls checked by ok. The screens are read through their RecyclerView
 * rows, where the add row comes after the cards. The tests cover showing cards and unbinding them
 * after a confirm dialog, select mode returning a tapped card as the result, adding a card whose
 * bank is found from its number or typed by hand, and the add screen's messages.
 */
package com.valleto.voicemountain.bankcard

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.valleto.voicemountain.MainActivity
import com.valleto.voicemountain.R
import com.valleto.voicemountain.bean.BankcardBean
import com.valleto.voicemountain.bean.request.BindBankcardRequest
import com.valleto.voicemountain.bean.request.UnbindBankcardRequest
import com.valleto.voicemountain.certification.idNumber
import com.valleto.voicemountain.certification.ok
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.lastToast
import com.valleto.voicemountain.freshUser
import com.valleto.voicemountain.launch
import com.valleto.voicemountain.nextStarted
import com.valleto.voicemountain.service.DataProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import kotlin.random.Random
import stubserver.Cert
import stubserver.now

@RunWith(RobolectricTestRunner::class)
class BankcardTest {

    /** Logs in a new account whose certification (李银卡) has passed: binding needs it. */
    private fun certifiedUser() = freshUser { it.cert = Cert(idNumber(LocalDate.of(1990, 5, 1)), "李银卡", null, null, null, now(), 2, null, now()) }

    /**
     * Adds 13 random digits to the prefix, 19 digits in all. The tests rely on the prefix alone
     * deciding the bank name the server reports, so each run gets a new number of the same bank.
     */
    private fun cardNo(prefix: String) = prefix + (1..13).joinToString("") { Random.nextInt(10).toString() }

    /**
     * Binds without the screens; ok throws unless the answer is a success.
     */
    private fun bind(no: String) = DataProvider.dataService.bindBankcard(BindBankcardRequest().apply { bankCard = no }).ok()

    private fun serverCards() = DataProvider.dataService.bankcardList().ok().bankcardList!!

    private fun rows(list: Activity) = list.findViewById<RecyclerView>(R.id.rv_bankcard)

    /** Waits for the list to show [n] rows (cards plus the add row) and returns them. */
    private fun shownRows(list: Activity, n: Int): List<View> {
        // The adapter fills only after the list request returns, so the count is polled before any
        // row is read.
        Host.waitFor { rows(list).childCount == n }
        return (0 until n).map { rows(list).getChildAt(it) }
    }

    @Test
    fun cardListFromMineTabShowsCardsAndUnbindsAfterAsking() {
        certifiedUser()
        // Removes any card the account already has, so exactly the two bound next are listed.
        serverCards().forEach { DataProvider.dataService.unbindBankcard(UnbindBankcardRequest().apply { id = it.id }).ok() }
        val icbc = cardNo("622202")
        bind(icbc)
        bind(cardNo("621700"))
        val main = launch(MainActivity::class.java).get()
        main.findViewById<View>(R.id.tab_mine).performClick()
        // Lets the mine fragment attach before its bank card button is looked up.
        Host.settle()
        main.findViewById<View>(R.id.btn_bankcard).performClick()
        val list = launch(BankcardListActivity::class.java, nextStarted(main)).get()

        val rows = shownRows(list, 3)
        // The number shows masked down to its last four digits.
        assertEquals(listOf("中国工商银行", "**** **** **** ${icbc.takeLast(4)}"), Host.texts(rows[0]))
        assertEquals("中国建设银行", Host.texts(rows[1])[0])
        assertEquals(listOf("+ 添加银行卡"), Host.texts(rows[2]))
        // The bank logo loads after the text, so it is waited for separately.
        Host.waitFor { rows[0].findViewById<ImageView>(R.id.iv_logo).drawable != null }

        // Cancelling the question keeps the card.
        rows[0].performClick()
        val ask = ShadowDialog.getLatestDialog()
        assertEquals(listOf("确认解绑该银行卡吗?", "中国工商银行\t(尾号${icbc.takeLast(4)})", "取消", "确认解绑"), Host.texts(ask.window!!.decorView))
        ask.findViewById<View>(R.id.btn_negative).performClick()
        assertEquals(2, serverCards().size)

        rows[0].performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_positive).performClick()
        Host.waitFor { lastToast() == "解绑成功" }
        // The list reloads after unbinding, so the remaining card moves up into the first row.
        assertEquals("中国建设银行", Host.texts(shownRows(list, 2)[0])[0])
        assertEquals(listOf("中国建设银行"), serverCards().map { it.bankName })
        // The remaining row now unbinds the card it shows.
        shownRows(list, 2)[0].performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_positive).performClick()
        Host.waitFor { rows(list).childCount == 1 }
        assertEquals(0, serverCards().size)
    }

    @Test
    fun selectModeReturnsTappedCard() {
        certifiedUser()
        bind(cardNo("622848"))
        val cards = serverCards()
        val list = launch(BankcardListActivity::class.java, BankcardListActivity.createIntent(RuntimeEnvironment.getApplication(), true)).get()
        // Index cards.size - 1 is the last card row, just above the add row; its card should come
        // back as the result.
        shownRows(list, cards.size + 1)[cards.size - 1].performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        // The extra is read as a serialized BankcardBean and compared by id.
        assertEquals(cards.last().id, (shadowOf(list).resultIntent.getSerializableExtra("bankcard") as BankcardBean).id)
        assertTrue(list.isFinishing)
    }

    /** Taps the list's add row, types [no] on the add screen once it has the name, and opens the check screen it leads to. */
    private fun addCard(list: Activity, addRow: View, no: String): Pair<Activity, Activity> {
        addRow.performClick()
        val add = launch(AddBankcardActivity::class.java, nextStarted(list)).get()
        Host.waitFor { add.findViewById<EditText>(R.id.et_name).text.toString() == "李银卡" }
        add.findViewById<EditText>(R.id.et_num).setText(no)
        add.findViewById<View>(R.id.btn_next).performClick()
        // The check screen starts only after the number has been looked up, so the test waits for
        // it before launching.
        Host.waitFor { shadowOf(add).peekNextStartedActivity() != null }
        return add to launch(BankCheckActivity::class.java, nextStarted(add)).get()
    }

    @Test
    fun addCardLooksUpBankBindsAndListShowsIt() {
        certifiedUser()
        val listCtl = launch(BankcardListActivity::class.java, BankcardListActivity.createIntent(RuntimeEnvironment.getApplication(), false))
        val list = listCtl.get()
        val before = serverCards().size
        val no = cardNo("622700")
        val (add, check) = addCard(list, shownRows(list, before + 1)[before], no)
        assertEquals(View.VISIBLE, check.findViewById<View>(R.id.tv_bank).visibility)
        assertEquals(View.GONE, check.findViewById<View>(R.id.et_bank_unknown).visibility)
        assertEquals("中国建设银行", check.findViewById<TextView>(R.id.tv_bank).text.toString())
        assertEquals("确认绑定", check.findViewById<TextView>(R.id.btn_top).text.toString())

        check.findViewById<View>(R.id.btn_top).performClick()
        Host.waitFor { lastToast() == "绑定成功" }
        assertTrue(check.isFinishing && add.isFinishing)
        // The test relies on resuming the list to reload it and pick up the card just bound.
        listCtl.pause().resume()
        val rows = shownRows(list, before + 2)
        assertEquals(listOf("中国建设银行", "**** **** **** ${no.takeLast(4)}"), Host.texts(rows[before]))

        // A number of no known bank: the user types the bank.
        val unknown = cardNo("999999")
        // rows[before + 1] is the add row of the reloaded list.
        val other = addCard(list, rows[before + 1], unknown).second
        assertEquals(View.GONE, other.findViewById<View>(R.id.tv_bank).visibility)
        assertEquals(View.VISIBLE, other.findViewById<View>(R.id.tv_hint).visibility)
        assertEquals("返回添加页面", other.findViewById<TextView>(R.id.btn_top).text.toString())
        other.findViewById<EditText>(R.id.et_bank_unknown).setText("测试农商银行")
        other.findViewById<View>(R.id.btn_bottom).performClick()
        // No toast is waited for after the bottom button, so the server is polled until the second
        // new card appears.
        Host.waitFor { serverCards().size == before + 2 }
        assertEquals("测试农商银行", serverCards().single { it.bankCard!!.endsWith(unknown.takeLast(4)) }.bankName)
    }

    @Test
    fun addCardMessages() {
        certifiedUser()
        val add = launch(AddBankcardActivity::class.java).get()
        Host.waitFor { add.findViewById<EditText>(R.id.et_name).text.isNotEmpty() }
        add.findViewById<View>(R.id.btn_next).performClick()
        assertEquals("请输入银行卡号", lastToast())
        // Four digits pass the empty check, but the format message arrives asynchronously, hence
        // the wait.
        add.findViewById<EditText>(R.id.et_num).setText("6222")
        add.findViewById<View>(R.id.btn_next).performClick()
        Host.waitFor { lastToast() == "银行卡号格式不正确" }
        assertEquals(null, shadowOf(add).peekNextStartedActivity())

        // Without a passed certification the profile has no real name.
        freshUser()
        val uncertified = launch(AddBankcardActivity::class.java).get()
        // The next button is enabled once the profile has loaded. With no real name the name field
        // stays empty, so the next tap asks for a name.
        Host.waitFor { uncertified.findViewById<View>(R.id.btn_next).isEnabled }
        uncertified.findViewById<EditText>(R.id.et_num).setText(cardNo("622202"))
        uncertified.findViewById<View>(R.id.btn_next).performClick()
        assertEquals("请输入姓名", lastToast())
    }
}
