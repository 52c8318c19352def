/*
 * Shows the user's wallet balance with a show/hide toggle that is saved in shared preferences, and
 * three list tabs (income, outcome, withdraw) switched by hiding and showing fragments tagged with
 * their index. Every resume reloads the balance from the server and reselects the income tab. The
 * withdraw button runs two server checks in turn: a general withdraw check, which may first show a
 * one-time service hint, and then a channel check. If both pass, it opens WithdrawTypeActivity; if
 * either fails, it shows a blocking alert.
 */
package com.valleto.voicemountain.mine.wallet

import android.content.Intent
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.View

import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MMiddleAlertDialog
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.CashDetailResponse
import com.valleto.voicemountain.bean.WithdrawChannelJudgeBean
import com.valleto.voicemountain.bean.WithdrawJudgeBean
import com.valleto.voicemountain.mine.service.SingleServiceHintDialog
import com.valleto.voicemountain.mine.withdraw.WithdrawTypeActivity
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.SpProvider
import com.valleto.voicemountain.service.process.NotNullData
import com.valleto.voicemountain.service.process.RxStreamUtils

import kotlinx.android.synthetic.main.activity_wallet.*

class WalletActivity : BaseActivity() {

    companion object {
        private const val KEY_SHOW_AMOUNT = "show_amount"
    }

    // Holds one fragment per tab index 0 to 2, all created in afterCreate before the first
    // selectTab. selectTab reads from it only when no fragment with that index's tag has been
    // added yet.
    private var fragmentMap = mutableMapOf<Int, WalletListFragment>()
    // -1 means no tab is shown yet. The first selectTab(0) therefore passes the equality guard,
    // and looking up tag "-1" finds nothing to hide.
    private var mCurIndex = -1
    private var mCashDetail: String? = null
    // Read once when the activity is constructed; after that, only the eye icon click changes it
    // and writes it back.
    private var mIsShowAmount = SpProvider.spUtils.getBoolean(KEY_SHOW_AMOUNT)

    override fun getContentViewId(): Int = R.layout.activity_wallet

    override fun afterCreate() {
        super.afterCreate()
        setTitle("我的钱包", Color.parseColor("#FFCF33"))
        iv_eye_hint.setOnClickListener {
            mIsShowAmount = !mIsShowAmount
            optionAmountHint()
            SpProvider.spUtils.putBoolean(KEY_SHOW_AMOUNT, mIsShowAmount)
        }
        btn_withdraw.setOnClickListener { withdrawPreJudge() }
        // Renders the masked or unmasked text before any balance has arrived, so an unmasked view
        // shows "￥ 0" until loadWalletData fills mCashDetail.
        optionAmountHint()

        tab_income.setOnClickListener { selectTab(0) }
        tab_outcome.setOnClickListener { selectTab(1) }
        tab_withdraw.setOnClickListener { selectTab(2) }
        fragmentMap[0] = WalletListFragment.newInstance(0)
        fragmentMap[1] = WalletListFragment.newInstance(1)
        fragmentMap[2] = WalletListFragment.newInstance(2)
        selectTab(0)
    }

    private fun selectTab(index: Int) {

        // Reselecting the current tab does nothing, so repeated taps create no fragment
        // transactions.
        if (mCurIndex == index) return

        tv_income.isSelected = false
        view_income_hint.visibility = View.GONE
        tv_outcome.isSelected = false
        view_outcome_hint.visibility = View.GONE
        tv_withdraw.isSelected = false
        view_withdraw_hint.visibility = View.GONE

        val transaction = supportFragmentManager.beginTransaction()

        // Hides the previous tab's fragment by its string tag; on the first call the tag is "-1"
        // and nothing matches.
        supportFragmentManager.findFragmentByTag(mCurIndex.toString())?.let {
            transaction.hide(it)
        }

        mCurIndex = index
        // The else branch is where index 0 is highlighted.
        when (mCurIndex) {
            1 -> {
                tv_outcome.isSelected = true
                view_outcome_hint.visibility = View.VISIBLE
            }
            2 -> {
                tv_withdraw.isSelected = true
                view_withdraw_hint.visibility = View.VISIBLE
            }
            else -> {
                tv_income.isSelected = true
                view_income_hint.visibility = View.VISIBLE
            }
        }

        // Reuses a fragment already in the manager, otherwise adds it from fragmentMap under its
        // index tag. For example, going 0 → 1 → 0 adds "0", adds "1", then shows "0" again.
        supportFragmentManager.findFragmentByTag(mCurIndex.toString())?.let {
            transaction.show(it)
        } ?: run {
           transaction.add(R.id.fl_container, fragmentMap[mCurIndex]!!, mCurIndex.toString())
        }
        transaction.commit()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, such as coming back from the withdraw flow, so the
        // balance and button state are refreshed.
        loadWalletData()
    }

    private fun withdrawPreJudge(){
        showDialogLoading()
        addDisposable(DataProvider.dataService.withdrawJudge()
                .compose(RxStreamUtils.apply<WithdrawJudgeBean>())
                .subscribe({
                    hideDialogLoading()
                    // A null response or null payload only clears the loading dialog.
                    it?.t?.run {
                        if (this.isCanWithdraw()){
                            if (this.isDirectWithdraw()){
                                withdrawJudge()
                            }else{
                                val phone = SpProvider.spUtils.getString("phone")
                                // The hint flag is stored per saved phone value and is only read
                                // in this file, never written here.
                                val key = "${phone}_single_service_hint"
                                if (!SpProvider.spUtils.getBoolean(key, false)){
                                    // The lambda is passed to the dialog; the channel check runs
                                    // only when the dialog invokes it.
                                    SingleServiceHintDialog(this@WalletActivity) {
                                        withdrawJudge()
                                    }.show()
                                }else{
                                    withdrawJudge()
                                }
                            }
                        }else{
                            val alert = MMiddleAlertDialog.Builder(this@WalletActivity)
                                    .setTitle("十分抱歉，提现业务正在升级，暂时无法提现。若有疑问请联系平台客服。")
                                    .setPositiveButton("确定"){ dialog, _ ->
                                        dialog?.cancel()
                                    }.create()
                            // With cancel and outside touch disabled, the positive button is the
                            // only way to close the alert.
                            alert.setCancelable(false)
                            alert.setCanceledOnTouchOutside(false)
                            alert.show()
                        }
                    }
                },{
                    hideDialogLoading()
                    // Network or stream errors show their message as a toast; the loading dialog
                    // is hidden first in both paths.
                    MToast.showShort(it?.message)
                }))
    }

    private fun withdrawJudge(){
        showDialogLoading()
        addDisposable(DataProvider.dataService.withdrawChannelJudge()
                .compose(RxStreamUtils.apply<WithdrawChannelJudgeBean>())
                .subscribe({
                    hideDialogLoading()
                    it?.t?.run {
                        // An invalid channel gets the same blocking alert as a failed general
                        // check; any other payload opens the withdraw type screen.
                        if (this.isChannelInvalid()){
                            val alert = MMiddleAlertDialog.Builder(this@WalletActivity)
                                    .setTitle("十分抱歉，提现业务正在升级，暂时无法提现。若有疑问请联系平台客服。")
                                    .setPositiveButton("确定"){ dialog, _ ->
                                        dialog?.cancel()
                                    }.create()
                            alert.setCancelable(false)
                            alert.setCanceledOnTouchOutside(false)
                            alert.show()
                        }else{
                            this@WalletActivity.startActivity(Intent(this@WalletActivity,WithdrawTypeActivity::class.java))
                        }
                    }
                },{
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }))
    }

    private fun loadWalletData() {
        showDialogLoading()
        addDisposable(DataProvider.dataService.getCashDetail()
                .compose(RxStreamUtils.apply<CashDetailResponse>())
                .subscribe({
                    hideDialogLoading()
                    it?.t?.run {
                        mCashDetail = this.amount
                        // A null amount is treated as "0", which disables the button; for "12.50"
                        // it parses to 12.5 and the button is enabled.
                        btn_withdraw.isEnabled = (this.amount ?: "0").toFloat() > 0
                        optionAmountHint()
                    }
                },{
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }))

       // Called right after subscribing, without waiting for the response, so resuming always
       // returns to the income tab. If income is already selected, the guard in selectTab makes it
       // a no-op.
       selectTab(0)
    }

    private fun optionAmountHint() {
        iv_eye_hint.background = ContextCompat.getDrawable(
                this@WalletActivity,
                if (mIsShowAmount) R.drawable.ic_eye_open else R.drawable.ic_eye_closed
        )
        if (mIsShowAmount) {
            // Falls back to 0 while no balance has been loaded.
            tv_amount.text = "￥ ${mCashDetail ?: 0}"
        } else {
            tv_amount.text = "****"
        }
    }
}
