/*
 * Shows one month's withdrawal records. The month string arrives as the "dateTime" extra set by
 * createIntent; it prefixes the title and is sent in a WithdrawMonthRecordRequest each time the
 * screen resumes. A successful response fills three summary totals and hands its record list to
 * the inner adapter, which replaces its rows and binds one item view per record. Tapping a row
 * opens WithdrawRecordDetailActivity with that record's tradeNo. The loading dialog is shown
 * before each request and hidden on both success and error.
 */
package com.valleto.voicemountain.mine.withdraw

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.blankj.utilcode.utils.SpannableStringUtils
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.WithdrawMonthRecordResponse
import com.valleto.voicemountain.bean.WithdrawRecordBean
import com.valleto.voicemountain.bean.request.WithdrawMonthRecordRequest
import com.valleto.voicemountain.ext.dp2px
import com.valleto.voicemountain.ext.inflate
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.NotNullData
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.widget.SpaceItemDecoration
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_withdraw_month.*
import kotlinx.android.synthetic.main.item_withdraw_month_record.view.*
import java.util.ArrayList

class WithdrawMonthActivity : BaseActivity() {
    /**
     * The month string from the launching intent serves as both the title prefix and the request's
     * dateTime. It is null if the extra is absent.
     */
    private var dateTime: String? = ""
    /**
     * Must be assigned in afterCreate before fillData can hand records to it.
     */
    private lateinit var adapter: WithdrawRecordAdapter
    override fun getContentViewId(): Int {
        return R.layout.activity_withdraw_month
    }

    override fun afterCreate() {
        super.afterCreate()
        dateTime = intent.getStringExtra("dateTime")
        setTitle("${dateTime}提现明细", Color.parseColor("#FFFFFF"))

        adapter = WithdrawRecordAdapter()
        rv_list.layoutManager = LinearLayoutManager(this)
        rv_list.addItemDecoration(SpaceItemDecoration(dp2px(this, 10)))
        rv_list.adapter = adapter
    }

    /**
     * Reloading here, rather than once in afterCreate, refreshes the totals and list whenever the
     * user returns, for example from the detail screen.
     */
    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        showDialogLoading()
        // addDisposable registers the subscription with the activity, and both callbacks below
        // receive the stream after RxStreamUtils.apply() has been composed onto it.
        addDisposable(DataProvider.getDataService().withdrawMonthRecord(
                WithdrawMonthRecordRequest().apply {
                    this.dateTime = this@WithdrawMonthActivity.dateTime
                })
                .compose(RxStreamUtils.apply())
                .subscribe(Consumer<NotNullData<WithdrawMonthRecordResponse>> {
                    hideDialogLoading()
                    // A response without a t payload only hides the dialog and leaves the screen
                    // as it was.
                    it?.t?.let {
                        fillData(it)
                    }
                }, Consumer<Throwable> {
                    hideDialogLoading()
                    // Errors show the exception message as a short toast, and any previously
                    // loaded data stays on screen.
                    MToast.showShort(it?.message)
                }))
    }

    private fun fillData(response: WithdrawMonthRecordResponse) {
        // The net figure below is worked out in decimal and shown with two decimals. For example,
        // "100.5" minus "0.5" shows "￥100.00", and a non-numeric string makes toBigDecimal throw.
        tv_month_amount.text = SpannableStringUtils.getBuilder("月累计提现金额:\t")
                .append("￥" + response.totalWithdraw)
                .setForegroundColor(Color.parseColor("#090909"))
                .create()

        // Withdrawn total minus tax; missing values count as 0
        tv_account_amount.text = "￥${String.format("%.2f", (response.totalWithdraw
                ?: "0").toBigDecimal() - (response.totalTax
                ?: "0").toBigDecimal())}"
        // Unlike the net amount, the tax is shown exactly as received, without two-decimal
        // formatting. A null tax shows ￥0.
        tv_tax_amount.text = "￥${response.totalTax ?: 0}"

        // A null list still reaches addData as an empty list, so older rows are cleared rather
        // than left behind.
        adapter.addData(response.list ?: ArrayList())
    }

    inner class WithdrawRecordAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val data = mutableListOf<WithdrawRecordBean>()

        /**
         * This replaces the rows rather than appending: earlier rows are cleared first, so
         * repeated onResume loads never duplicate records.
         */
        fun addData(data: List<WithdrawRecordBean>) {
            this.data.clear()
            if (!data.isNullOrEmpty()) {
                this.data.addAll(data)
            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Only holder.itemView is used when binding, so the holder needs no fields of its own.
            return inflate(parent, R.layout.item_withdraw_month_record)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.itemView.apply {
                data[position].let {
                    statusTv.text = it?.statusDesc
                    // Falls back to grey #999999 when the record carries no status colour.
                    statusTv.setTextColor(it?.statusTxtColor ?: Color.parseColor("#999999"))
                    amountTv.text = "￥" + it?.tradeAmount
                    nameTv.text = "${it?.withdrawSettleNum}个结算"
                    timeTv.text = it?.createTime
                    taxTv.text = "个税扣除:\t\t￥" + it?.withdrawTax
                    // The click parameter is ignored so that it still refers to the bound record.
                    // The listener is set again on every bind because item views are recycled
                    // across positions.
                    setOnClickListener { _ ->
                        this@WithdrawMonthActivity.startActivity(WithdrawRecordDetailActivity.createIntent(context, it?.tradeNo))
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }
    }

    companion object {
        /**
         * The month string passed here becomes both the screen title prefix and the filter for the
         * monthly record request.
         */
        fun createIntent(context: Context?, dateTime: String?): Intent {
            return Intent(context, WithdrawMonthActivity::class.java).putExtra("dateTime", dateTime)
        }
    }
}
