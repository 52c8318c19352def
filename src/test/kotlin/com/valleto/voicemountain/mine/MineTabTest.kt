/*
 * Drives the app's mine tab under Robolectric against the test server, checking what a guest and
 * signed-in users see and where each row leads. mineTab launches the main screen, taps the tab and
 * keeps the activity in main. opened then reads, from that activity, the class name of whatever a
 * tap started. Tests that compare with server values fetch them through DataProvider before
 * opening the tab, then wait until the screen shows them. opened only works after mineTab has set
 * main.
 */
package com.valleto.voicemountain.mine

import android.view.View
import com.valleto.voicemountain.*
import com.valleto.voicemountain.bankcard.BankcardListActivity
import com.valleto.voicemountain.bean.request.*
import com.valleto.voicemountain.certification.CertificateResultActivity
import com.valleto.voicemountain.certification.UserInfoCertificateActivity
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.login.LoginActivity
import com.valleto.voicemountain.mine.badge.*
import com.valleto.voicemountain.mine.message.*
import com.valleto.voicemountain.mine.promotion.*
import com.valleto.voicemountain.mine.redpacket.CouponListActivity
import com.valleto.voicemountain.mine.user.*
import com.valleto.voicemountain.mine.wallet.WalletActivity
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.SpProvider
import kotlinx.android.synthetic.main.fragment_mine.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MineTabTest {

    private lateinit var main: MainActivity

    /** The main screen with the mine tab tapped. */
    private fun mineTab(): MineFragment {
        // The activity is kept in main because opened reads the next started intent from it.
        main = launch(MainActivity::class.java).get()
        main.findViewById<View>(R.id.tab_mine).performClick()
        Host.settle(100)
        // The fragment is looked up by its tag, so the cast fails if the tab did not attach a
        // MineFragment under that tag.
        return main.supportFragmentManager.findFragmentByTag(MainActivity.TAB_MINE) as MineFragment
    }

    private fun opened(button: View): String? {
        button.performClick()
        // Yields null when the tap started nothing, so the comparison with a class name then fails
        // instead of throwing.
        return nextStarted(main)?.component?.className
    }

    @Test
    fun guestTapsOpenLogin() {
        Host.start()
        // An empty token leaves the app without a signed-in user. The hidden certificate and sign
        // rows and the login redirects below depend on that.
        SpProvider.spUtils.putString("token", "")
        val mine = mineTab()
        assertEquals(View.GONE, mine.btn_certificate.visibility)
        assertEquals(View.GONE, mine.btn_sign.visibility)
        for (b in listOf(mine.tv_name, mine.btn_wallet, mine.btn_beans)) {
            assertEquals(LoginActivity::class.java.name, opened(b))
        }
    }

    @Test
    fun showsTheUserFromTheServerAndRefreshes() {
        login()
        val u = serverUser()
        val coupons = DataProvider.dataService.getRedPacketCount().blockingFirst().data.cashCouponNum
        val unread = DataProvider.dataService.getMessageCount().blockingFirst().data
        val mine = mineTab()
        // The wait covers three separately loaded parts: the profile (phone), the unread count and
        // the coupon count. This keeps the combined assertion below from racing any of them.
        Host.waitFor { mine.tv_phone.text == SEED_PHONE && mine.tv_message_num.visibility == View.VISIBLE && mine.tv_red_packet_count.text.isNotEmpty() }
        // Durations are divided by 60 and shown with one decimal, so 90 gives 1.5min. An unread
        // count below 10 gets a space on each side (7 gives " 7 "), while 12 stays "12".
        assertEquals(listOf(u.nickname, "已实名", String.format("%.1fmin", u.todayDuration!! / 60f), String.format("%.1fmin", u.historyDuration!! / 60f),
            "${u.learnCount}", "${u.passRate}%", "￥ ${u.amount}", "已开通", "${coupons}张可用", if (unread < 10) " $unread " else "$unread"),
            listOf(mine.tv_name, mine.tv_certificate_hint, mine.tv_today_study_times, mine.tv_study_times, mine.tv_study, mine.tv_pass_rate,
                mine.tv_amount, mine.tv_single_service_status, mine.tv_red_packet_count, mine.tv_message_num).map { it.text.toString() })
        assertEquals(View.VISIBLE, mine.iv_gender.visibility)

        // the refresh button loads the profile again
        DataProvider.dataService.updateNickName(NicknameUpdateRequest().apply { nickname = "刷新后" }).blockingFirst()
        try {
            mine.btn_amount_refresh.performClick()
            Host.waitFor { mine.tv_name.text == "刷新后" }
        } finally {
            // Putting the seed nickname back in finally keeps later tests that compare with the
            // server user's name independent of this one, even when the wait fails.
            DataProvider.dataService.updateNickName(NicknameUpdateRequest().apply { nickname = u.nickname!! }).blockingFirst()
        }
        // verified: the row opens the result
        assertEquals(CertificateResultActivity::class.java.name, opened(mine.btn_certificate))
    }

    @Test
    fun newAccountShowsUnverifiedAndRowOpensTheForm() {
        // A newly created account has no certification, coupons or single service, which the three
        // texts below expect.
        val phone = freshUser().phone
        val mine = mineTab()
        Host.waitFor { mine.tv_phone.text == phone && mine.tv_message_num.visibility == View.VISIBLE }
        assertEquals(listOf("未实名", "", "未开通"), listOf(mine.tv_certificate_hint, mine.tv_red_packet_count, mine.tv_single_service_status).map { it.text.toString() })
        assertEquals(View.GONE, mine.iv_gender.visibility)
        assertEquals(UserInfoCertificateActivity::class.java.name, opened(mine.btn_certificate))
    }

    @Test
    fun shortcutsAndRowsOpenTheirPages() {
        login()
        val mine = mineTab()
        // The six paths are expected in the same order as the buttons are tapped below.
        val sent = recordJumps()
        listOf(mine.btn_sign, mine.btn_beans, mine.btn_level, mine.btn_single_service, mine.btn_study, mine.btn_question)
            .forEach { it.performClick() }
        assertEquals(listOf("pages/me/welfare/main", "pages/pointmall/main", "pages/me/starlevel/main", "pages/logs/main",
            "pages/Class-home/main", "pages/QA-home/main"), sent.map { it.path })
        // the other rows open their screens
        mapOf(mine.btn_message to MessageListActivity::class, mine.btn_setting to SettingActivity::class, mine.btn_badge to BadgeActivity::class,
            mine.btn_bankcard to BankcardListActivity::class, mine.btn_wallet to WalletActivity::class, mine.btn_red_packet to CouponListActivity::class,
            mine.btn_user_info to UserInfoActivity::class, mine.btn_promotion to PromotionActivity::class)
            .forEach { (button, screen) -> assertEquals(screen.java.name, opened(button)) }
    }
}
