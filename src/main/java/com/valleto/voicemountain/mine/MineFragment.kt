/*
 * Shows the signed-in user's profile tab: avatar, name, phone, verification status, study
 * statistics, balance, available coupon count and unread message badge. Login state is taken once
 * from the stored token in afterCreate and later switched on by a LoginEvent received through
 * EventBus. Most buttons check that flag when tapped and send logged-out users to LoginActivity
 * instead of their feature. When logged in, onResume and the login handler each start three
 * separate requests (user info, coupon count, message count), and their results are written
 * straight into the views. The EventBus registration made in afterCreate is released in onDestroy.
 */
package com.valleto.voicemountain.mine

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View

import com.bumptech.glide.Glide
import com.valleto.voicemountain.R
import com.valleto.voicemountain.bankcard.BankcardListActivity
import com.valleto.voicemountain.base.BaseFragment
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.RedPacketCountBean
import com.valleto.voicemountain.bean.UserInfoBean
import com.valleto.voicemountain.certification.CertificateResultActivity
import com.valleto.voicemountain.certification.UserInfoCertificateActivity
import com.valleto.voicemountain.event.LoginEvent
import com.valleto.voicemountain.login.LoginActivity
import com.valleto.voicemountain.mine.badge.BadgeActivity
import com.valleto.voicemountain.mine.message.MessageListActivity
import com.valleto.voicemountain.mine.promotion.PromotionActivity
import com.valleto.voicemountain.mine.redpacket.CouponListActivity
import com.valleto.voicemountain.mine.user.UserInfoActivity
import com.valleto.voicemountain.mine.wallet.WalletActivity
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.SpProvider
import com.valleto.voicemountain.service.process.NotNullData
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.utils.MiniProgramJumpUtils
import com.valleto.voicemountain.widget.GlideCircleTransform

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.fragment_mine.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MineFragment: BaseFragment() {
    /**
     * Starts false and is set from the token in afterCreate. login() sets it to true, and nothing
     * in this class sets it back to false. Every click handler reads it at tap time, so a login
     * takes effect without recreating the fragment.
     */
    private var isLogin: Boolean = false

    override fun getContentViewId(): Int {
        return R.layout.fragment_mine
    }

    override fun afterCreate() {
        super.afterCreate()
        // Registers so that login() receives LoginEvent. This is paired with the unregister call
        // in onDestroy.
        EventBus.getDefault().register(this)
        // A missing or empty token counts as logged out. The token is read only here, so a logout
        // made elsewhere does not change isLogin while this fragment lives.
        var token = SpProvider.spUtils.getString("token", "")
        isLogin = !TextUtils.isEmpty(token)
        // Logged-out users do not see the verification and sign-in buttons. fillUserData makes the
        // verification button visible again once user data arrives.
        btn_certificate.visibility = if (isLogin) View.VISIBLE else View.GONE
        btn_sign.visibility = if (isLogin) View.VISIBLE else View.GONE
        // Tapping the name only does something when logged out. A logged-in tap has no effect
        // here.
        tv_name.setOnClickListener {
            if (!isLogin) {
                var intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        // There is no login check here because the button is hidden when logged out.
        btn_sign.setOnClickListener {
            MiniProgramJumpUtils.getInstance().jump2Sign()
        }
        // This handler and those after it follow one pattern: open the feature when logged in,
        // otherwise open LoginActivity.
        btn_message.setOnClickListener {
            if (isLogin) {
                var intent = Intent(context, MessageListActivity::class.java)
                startActivity(intent)
            } else {
                var intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        btn_setting.setOnClickListener {
            if (isLogin) {
                var intent = Intent(context, SettingActivity::class.java)
                startActivity(intent)
            } else {
                var intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        btn_beans.setOnClickListener {
            if (isLogin) {
                MiniProgramJumpUtils.getInstance().jump2Mall()
            } else {
                var intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        btn_badge.setOnClickListener {
            if (isLogin) {
                var intent = Intent(context, BadgeActivity::class.java)
                startActivity(intent)
            } else {
                var intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        btn_bankcard.setOnClickListener {
            if (isLogin) {
                var intent = BankcardListActivity.createIntent(context!!, false)
                startActivity(intent)
            } else {
                var intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        btn_level.setOnClickListener {
            if (isLogin) {
                MiniProgramJumpUtils.getInstance().jump2StarLevel()
            } else {
                var intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        // Refresh reloads user info only, which covers the balance shown in tv_amount. The coupon
        // and message counts are not reloaded here.
        btn_amount_refresh.setOnClickListener {
            if (isLogin) {
                loadUserData()
            } else {
                var intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        btn_wallet.setOnClickListener {
            if (isLogin) {
                var intent = Intent(context, WalletActivity::class.java)
                startActivity(intent)
            } else {
                var intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        btn_red_packet.setOnClickListener {
            if (isLogin) {
                var intent = CouponListActivity.createCommonIntent(context)
                startActivity(intent)
            } else {
                var intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        btn_single_service.setOnClickListener {
            if (isLogin) {
                MiniProgramJumpUtils.getInstance().jump2SingleService()
            } else {
                var intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        btn_study.setOnClickListener {
            if (isLogin) {
                MiniProgramJumpUtils.getInstance().jump2Study()
            } else {
                var intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        btn_question.setOnClickListener {
            if (isLogin) {
                MiniProgramJumpUtils.getInstance().jump2Question()
            } else {
                var intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        btn_user_info.setOnClickListener {
            if (isLogin) {
                var intent = Intent(context, UserInfoActivity::class.java)
                startActivity(intent)
            } else {
                var intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        btn_promotion.setOnClickListener {
            if (isLogin) {
                var intent = Intent(context, PromotionActivity::class.java)
                startActivity(intent)
            } else {
                var intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Reloads all three data sets each time the fragment resumes, for example after coming back
     * from certification or the wallet. When logged out nothing loads, and the views keep their
     * layout defaults.
     */
    override fun onResume() {
        super.onResume()
        if (isLogin) {
            loadUserData()
            loadRedPacketCount()
            loadMessageCount()
        }
    }

    /**
     * Shows the loading dialog and requests user info through RxStreamUtils. On success it hides
     * the dialog and fills the views only if the payload is non-null. On error it hides the dialog
     * and shows the error message as a toast. The subscription goes to addDisposable.
     */
    private fun loadUserData() {
        showDialogLoading()
        addDisposable(DataProvider.getDataService().userInfo()
                .compose(RxStreamUtils.apply<UserInfoBean>())
                .subscribe(Consumer <NotNullData<UserInfoBean>> {
                    hideDialogLoading()
                    it?.t?.also {
                        infoBean -> fillUserData(infoBean)
                    }
                }, Consumer <Throwable> {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }))
    }

    /**
     * Writes one UserInfoBean into every profile view. It also rebinds the verification button's
     * click target, which depends on that bean's auditStatus.
     */
    private fun fillUserData(infoBean: UserInfoBean) {
        Glide.with(context)
                .load(infoBean.photoUrl)
                .transform(GlideCircleTransform(context))
                .placeholder(R.drawable.ic_avatar_default)
                .into(iv_avatar)
        // A null or 0 auditSex hides the gender icon. A value of 1 shows the male icon, and any
        // other value shows the female icon.
        if (infoBean.auditSex == null || infoBean.auditSex == 0) {
            iv_gender.visibility = View.GONE
        } else {
            iv_gender.visibility = View.VISIBLE
            iv_gender.background = context?.let { ContextCompat.getDrawable(it, if (infoBean.auditSex != null && infoBean.auditSex == 1) R.drawable.ic_male else R.drawable.ic_female) }
        }
        tv_name.text = infoBean.nickname
        tv_phone.text = infoBean.phone
        btn_certificate.visibility = View.VISIBLE
        // An auditStatus of null, 0 or 1 shows the needs-verification icon. A status of 1 reads
        // "under review" and opens the result page. A status of null or 0 reads "not verified" and
        // opens the certification form.
        if (infoBean.auditStatus == null || infoBean.auditStatus == 0 || infoBean.auditStatus == 1) {
            iv_certificate_hint.background = context?.let { ContextCompat.getDrawable(it, R.drawable.ic_need_verify) }
            tv_certificate_hint.text = if (infoBean.auditStatus == 1) "审核中" else "未实名"
            // The listener captures this infoBean. Each reload replaces the listener, so a tap
            // always follows the most recently loaded status.
            btn_certificate.setOnClickListener {
                if (infoBean.auditStatus != null && infoBean.auditStatus == 1) {  //审核中
                    tv_certificate_hint.text = "审核中"
                    var intent = Intent(context, CertificateResultActivity::class.java)
                    startActivity(intent)
                } else {    //未实名
                    tv_certificate_hint.text = "未实名"
                    var intent = Intent(context, UserInfoCertificateActivity::class.java)
                    startActivity(intent)
                }
            }
        } else if (infoBean.auditStatus == 2) { //已实名
            iv_certificate_hint.background = context?.let { ContextCompat.getDrawable(it, R.drawable.ic_verify_success) }
            tv_certificate_hint.text = "已实名"
            btn_certificate.setOnClickListener {
                var intent = Intent(context, CertificateResultActivity::class.java)
                startActivity(intent)
            }
        } else {    //审核失败
            iv_certificate_hint.background = context?.let { ContextCompat.getDrawable(it, R.drawable.ic_verify_failure) }
            tv_certificate_hint.text = "实名未过"
            btn_certificate.setOnClickListener {
                var intent = Intent(context, CertificateResultActivity::class.java)
                startActivity(intent)
            }
        }
        // Durations arrive in seconds and are shown in minutes with one decimal. For example, 90
        // becomes 1.5 and displays "1.5min", while null becomes 0 and displays "0.0min".
        tv_today_study_times.text = "${String.format("%.1f", getMinuteBySeconds(if(infoBean.todayDuration!= null) infoBean.todayDuration!! else 0))}min"
        tv_study_times.text = "${String.format("%.1f", getMinuteBySeconds(if(infoBean.historyDuration!= null) infoBean.historyDuration!! else 0))}min"
        // A null learnCount, passRate or amount is shown as 0, for example "0%" or "￥ 0".
        tv_study.text = "${if(infoBean.learnCount!= null) infoBean.learnCount!! else 0}"
        tv_pass_rate.text = "${if(infoBean.passRate!= null) infoBean.passRate else 0}%"
        tv_amount.text = "￥ ${if(infoBean.amount!= null) infoBean.amount else 0}"
        tv_single_service_status.text = infoBean.getSingleServiceStatusDesc()
    }

    /**
     * Requests the coupon count and handles the loading dialog and errors the same way as
     * loadUserData.
     */
    private fun loadRedPacketCount() {
        showDialogLoading()
        addDisposable(DataProvider.getDataService().getRedPacketCount()
                .compose(RxStreamUtils.apply<RedPacketCountBean>())
                .subscribe(Consumer<NotNullData<RedPacketCountBean>> {
                    hideDialogLoading()
                    it?.t?.also { t ->
                        if (t.cashCouponNum == null || t.cashCouponNum == 0) {
                            tv_red_packet_count.text = ""
                        } else {
                            tv_red_packet_count.text = "${if (t.cashCouponNum != null) t.cashCouponNum else 0}张可用"
                        }
                    }
                }, Consumer <Throwable> {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }))
    }

    /**
     * Requests the unread message count and shows it as a badge on the message button.
     */
    private fun loadMessageCount() {
        showDialogLoading()
        addDisposable(DataProvider.getDataService().getMessageCount()
                .compose(RxStreamUtils.apply<Int>())
                .subscribe(Consumer<NotNullData<Int>> {
                    hideDialogLoading()
                    it?.t?.also { t ->
                        var count = t
                        // A count of 0 or less hides the badge. Counts of 1 to 9 are padded with a
                        // space on each side (5 shows " 5 ") to widen the single digit. Counts of
                        // 10 to 99 are shown as they are, and 100 or more shows "99+".
                        if (count <= 0) {
                            tv_message_num.visibility = View.GONE
                        } else if (count < 10) {
                            tv_message_num.visibility = View.VISIBLE
                            tv_message_num.text = " $count "
                        } else if (count < 100) {
                            tv_message_num.visibility = View.VISIBLE
                            tv_message_num.text = "$count"
                        } else {
                            tv_message_num.visibility = View.VISIBLE
                            tv_message_num.text = "99+"
                        }
                    }
                }, Consumer <Throwable> {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in afterCreate, so the destroyed fragment no longer
        // receives LoginEvent.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread because the loads it starts update views. It marks the user as
     * logged in and fetches all three data sets at once, without waiting for onResume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun login(event: LoginEvent) {
        isLogin = true
        loadUserData()
        loadRedPacketCount()
        loadMessageCount()
    }

    /**
     * Converts whole seconds to fractional minutes, for example 150 gives 2.5.
     */
    private fun getMinuteBySeconds(seconds: Int) : Float{
        return seconds.toFloat() / 60
    }
}
