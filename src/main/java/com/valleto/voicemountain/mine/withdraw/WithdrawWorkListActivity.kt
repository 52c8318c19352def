/*
 * Shows the works tied to one withdrawal trade as a read-only list. createIntent stores the trade
 * number in the intent. afterCreate wires the RecyclerView to the inner adapter, and each onResume
 * reloads the rows from the data service while a loading dialog is shown. The adapter holds the
 * only copy of the rows, and each load replaces them instead of appending.
 */
package com.valleto.voicemountain.mine.withdraw

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.WithdrawWorkBean
import com.valleto.voicemountain.bean.request.WithdrawRecordDetailRequest
import com.valleto.voicemountain.ext.dp2px
import com.valleto.voicemountain.ext.inflate
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.widget.SpaceItemDecoration
import kotlinx.android.synthetic.main.activity_message_list.*
import kotlinx.android.synthetic.main.item_withdraw_work.view.*

class WithdrawWorkListActivity : BaseActivity() {
    companion object {
        /**
         * The trade number is read back in loadData under the same "tradeNo" key, so the two key
         * strings must stay identical.
         */
        fun createIntent(context: Context?, tradeNo: String?): Intent {
            return Intent(context, WithdrawWorkListActivity::class.java)
                    .putExtra("tradeNo", tradeNo)
        }
    }

    override fun getContentViewId() = R.layout.activity_message_list

    private lateinit var adapter: WithdrawWorkAdapter

    override fun afterCreate() {
        super.afterCreate()
        setTitle("提现详情", Color.parseColor("#FFFFFF"))
        adapter = WithdrawWorkAdapter()
        rv_list.layoutManager = LinearLayoutManager(this)
        // Adds a 10 dp gap between rows, converted to pixels for the current screen.
        rv_list.addItemDecoration(SpaceItemDecoration(this.dp2px(10)))
        rv_list.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than only in afterCreate refreshes the list each time the screen
        // returns to the foreground.
        loadData()
    }

    private fun loadData() {
        showDialogLoading()
        val request = WithdrawRecordDetailRequest()
        request.tradeNo = intent.getStringExtra("tradeNo")
        // Both the success and error paths hide the loading dialog. A payload whose list is null
        // clears the adapter to empty, while a null payload skips run and leaves the current rows
        // as they are.
        addDisposable(DataProvider.dataService.withdrawRecordWorkList(request)
                .compose(RxStreamUtils.apply())
                .subscribe({
                    hideDialogLoading()
                    it?.t?.run {
                        adapter.addData(list ?: ArrayList())
                    }
                }, {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }))
    }

    inner class WithdrawWorkAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val data = mutableListOf<WithdrawWorkBean>()

        /**
         * The rows are replaced, not added to, so repeated loads from onResume never duplicate
         * entries. An empty list leaves the adapter empty, and notifyDataSetChanged redraws every
         * row.
         */
        fun addData(data: List<WithdrawWorkBean>) {
            this.data.clear()
            if (data.isNotEmpty()) this.data.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return inflate(parent, R.layout.item_withdraw_work)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemView = holder.itemView
            val bean = data[position]
            itemView.tv_name.text = bean?.workName
            itemView.tv_time.text = bean?.createTime
            // The amount is prefixed with a yuan sign and a space, so an amount of 12.5 is shown
            // as "￥ 12.5".
            itemView.tv_price.text = "￥ ${bean?.amount}"
            // The shared item layout has a check mark that this list always hides.
            itemView.iv_check.visibility = View.GONE
        }

        override fun getItemCount() = data.size
    }
}
