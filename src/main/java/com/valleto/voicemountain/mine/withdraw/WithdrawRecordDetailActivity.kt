/*
 * Shows a single withdrawal's details, identified by the "tradeNo" extra that createIntent puts in
 * the intent. On each onResume it sends a WithdrawRecordDetailRequest with that number, and when
 * the response carries data, it fills the amount, status, bank and settlement fields. From there
 * the user can open the trade's work list and, for qualifying failures, a re-withdraw flow.
 */
package com.valleto.voicemountain.mine.withdraw

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import com.valleto.voicemountain.Constant
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.WithdrawRecordDetailResponse
import com.valleto.voicemountain.bean.request.WithdrawRecordDetailRequest
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.NotNullData
import com.valleto.voicemountain.service.process.RxStreamUtils
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_withdraw_record_detail.*

class WithdrawRecordDetailActivity : BaseActivity() {
    override fun getContentViewId(): Int {
        return R.layout.activity_withdraw_record_detail
    }

    override fun afterCreate() {
        super.afterCreate()
        setTitle("提现详情", Color.parseColor("#FFFFFF"))
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        showDialogLoading()
        addDisposable(DataProvider.getDataService().withdrawRecordDetail(
                WithdrawRecordDetailRequest().apply {
                    // The extra is read at request time, so every resume queries the same trade
                    // again.
                    tradeNo = intent.getStringExtra("tradeNo")
                })
                .compose(RxStreamUtils.apply())
                .subscribe(Consumer<NotNullData<WithdrawRecordDetailResponse>> {
                    it?.t?.let {
                        hideDialogLoading()
                        fillData(it)
                    }
                }, Consumer<Throwable> {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }))
    }

    private fun fillData(response: WithdrawRecordDetailResponse) {
        tv_amount.text = "￥" + response.withdrawBankAmount
        tv_status.text = response.statusDesc
        tv_hint.text = response.clientReasonShow
        tv_time.text = response.submitTime
        tv_coupon.text = "￥" + response.tradeCashCoupon
        tv_tax.text = "￥" + response.withdrawTax
        tv_real_amount.text = "￥" + response.withdrawBankAmount
        // Asterisks are stripped from the masked account number, so "****1234" shows as 尾号1234. A
        // null accountNo appears as the text "null" through the string template.
        tv_bank.text = "${response.bankName}\t\t(尾号${response.accountNo?.replace("*", "")})"
        tv_no.text = response.tradeNo
        tv_detail_desc.text = "${response.withdrawSettleNum}个结算，涉及${response.withdrawWorkNum}个工作"

        // Both buttons pass the response's tradeNo, not the intent extra, to the next screen.
        btn_detail.setOnClickListener {
            startActivity(WithdrawWorkListActivity.createIntent(this, response.tradeNo))
        }

        // Re-withdraw is offered only for failed withdrawals on pay channel 4000
        if (response.payChannel == Constant.CHANNEL_HAO_HUO && response.isWithdrawFailure == true) {
            // isWithdrawFailure is nullable, so only an explicit true, never null, shows the
            // button.
            btn_withdraw.visibility = View.VISIBLE
            btn_withdraw.setOnClickListener {
                startActivity(WithdrawTypeActivity.createReWithdrawIntent(this, response.tradeNo))
            }
        } else {
            // The button is hidden again on a later reload if the trade no longer qualifies.
            btn_withdraw.visibility = View.GONE
        }

    }

    companion object {
        /**
         * The second argument is stored under the "tradeNo" key, which loadData reads back for the
         * request.
         */
        fun createIntent(context: Context?, dateTime: String?): Intent {
            return Intent(context, WithdrawRecordDetailActivity::class.java).putExtra("tradeNo", dateTime)
        }
    }
}
