/*
 * Lets the user resubmit a withdrawal identified by a trade number, using the pay channel and bank
 * card passed in the launching intent. On start it checks those extras. It then loads the record
 * detail as a list header and, only after that succeeds, loads the list of works, putting both
 * into the inner adapter. The button sends the resubmission. Depending on the response, the screen
 * opens a result screen, shows a blocking dialog, opens an authorisation screen whose result
 * resubmits, or resubmits at once. Posting or receiving WithdrawEvent closes the screen.
 */
package com.valleto.voicemountain.mine.withdraw

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity
import com.valleto.voicemountain.base.MMiddleAlertDialog
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.WithdrawRecordDetailResponse
import com.valleto.voicemountain.bean.WithdrawResponse
import com.valleto.voicemountain.bean.WithdrawWorkBean
import com.valleto.voicemountain.bean.request.ReWithdrawRequest
import com.valleto.voicemountain.bean.request.WithdrawRecordDetailRequest
import com.valleto.voicemountain.event.WithdrawEvent
import com.valleto.voicemountain.ext.dp2px
import com.valleto.voicemountain.ext.inflate
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.widget.SpaceItemDecoration

import kotlinx.android.synthetic.main.activity_re_withdraw.*
import kotlinx.android.synthetic.main.item_re_withdraw_header.view.*
import kotlinx.android.synthetic.main.item_withdraw_work.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ReWithdrawActivity : BaseActivity() {

    companion object {
        /**
         * These extra keys must match the ones read in afterCreate; a null argument leaves the
         * extra unreadable, so afterCreate falls back to -1 or an empty string and rejects the
         * launch.
         */
        fun createReWithdrawIntent(context: Context?, tradeNo: String?, payChannel: Int?, bankCardId: Int?): Intent {
            return Intent(context, ReWithdrawActivity::class.java)
                .putExtra("tradeNo", tradeNo)
                .putExtra("pay_channel", payChannel)
                .putExtra("bank_card_id", bankCardId)
        }
    }

    /**
     * The -1 and empty-string defaults mark a missing extra and are what the check in afterCreate
     * looks for.
     */
    private var payChannel: Int = -1
    private var tradeNo: String = ""
    private var bankCardId: Int = -1

    private lateinit var adapter: ReWithdrawAdapter

    override fun afterCreate() {
        super.afterCreate()
        // Registration happens before validation, so the early-finish path is still balanced by
        // the unregister in onDestroy.
        EventBus.getDefault().register(this)

        payChannel = intent.getIntExtra("pay_channel", -1)
        tradeNo = intent.getStringExtra("tradeNo") ?: ""
        bankCardId = intent.getIntExtra("bank_card_id", -1)

        setTitle("重新申请提现", Color.parseColor("#FFFFFF"))

        // Any missing extra ends the screen before the list is built, so the lateinit adapter
        // stays uninitialised on this path; no request has been started that could reach it.
        if (payChannel < 0 || bankCardId < 0 || tradeNo.isEmpty()) {
            MToast.showShort("参数异常，请重新进入")
            finish()
            return
        }

        rv_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = ReWithdrawAdapter()
        rv_list.adapter = adapter
        rv_list.addItemDecoration(SpaceItemDecoration(dp2px(10)))

        btn_next.setOnClickListener {
            reWithdraw()
        }

        // Only the header load starts here; loading the works is chained from its success.
        loadHeaderData()
    }

    private fun loadHeaderData() {
        showDialogLoading()
        val request = WithdrawRecordDetailRequest().apply {
            this.tradeNo = this@ReWithdrawActivity.tradeNo
        }
        // A null response or null payload stops silently, and then the works are never loaded; an
        // error shows its message as a toast.
        addDisposable(DataProvider.getDataService().withdrawRecordDetail(request).compose(RxStreamUtils.apply()).subscribe({
            hideDialogLoading()
            if (it == null) return@subscribe
            val bean = it.t ?: return@subscribe

            // addHeader clears the list, so the header must be added before the works; chaining
            // loadContentData here keeps the header at position 0 and the works from position 1
            // on.
            adapter.addHeader(bean)

            loadContentData()
        }, {
            hideDialogLoading()
            MToast.showShort(it?.message)
        }))
    }

    private fun loadContentData() {
        showDialogLoading()
        val request = WithdrawRecordDetailRequest().apply {
            this.tradeNo = this@ReWithdrawActivity.tradeNo
        }
        addDisposable(DataProvider.getDataService().withdrawRecordWorkList(request).compose(RxStreamUtils.apply()).subscribe({
            hideDialogLoading()
            if (it == null) return@subscribe
            val bean = it.t ?: return@subscribe

            // A null list still goes through addContents as an empty list, which just refreshes
            // the view.
            val list = bean.list ?: arrayListOf()
            adapter.addContents(list)
        }, {
            hideDialogLoading()
            MToast.showShort(it?.message)
        }))
    }

    /**
     * Built from the validated intent values; called from the button, from authorisation status 3,
     * and from a successful authorisation result.
     */
    private fun reWithdraw() {
        val request = ReWithdrawRequest().apply {
            this.payChannel = this@ReWithdrawActivity.payChannel
            this.userBankcardId = this@ReWithdrawActivity.bankCardId
            this.tradeNo = this@ReWithdrawActivity.tradeNo
        }
        showDialogLoading()
        addDisposable(DataProvider.getDataService().reWithdraw(request).compose(RxStreamUtils.apply()).subscribe({
            hideDialogLoading()
            // A null response or payload ends here with only the loading dialog hidden.
            val bean = it?.t ?: return@subscribe

            optionWithdrawResult(bean)
        }, {
            hideDialogLoading()
            MToast.showShort(it?.message)
        }))
    }

    private fun optionWithdrawResult(withdrawResponse: WithdrawResponse) {
        // When isInValid is true, the status decides what happens next; otherwise the flow goes
        // straight to the result screen.
        if (withdrawResponse.isInValid) {
            when (withdrawResponse.status) {
                // Statuses 50, 51 and 52 each show a dialog that cannot be cancelled or dismissed
                // by an outside touch, so its button is the only way out; the button posts
                // WithdrawEvent and finishes.
                50 -> {
                    val dialog = MMiddleAlertDialog.Builder(this@ReWithdrawActivity)
                        .setTitle("十分抱歉，提现业务正在升级，暂时无法提现。若有疑问请联系平台客服。")
                        .setPositiveButton("确定") { dialog, which ->
                            EventBus.getDefault().post(WithdrawEvent())
                            finish()
                        }
                        .create()
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.show()
                }
                51 -> {
                    val dialog = MMiddleAlertDialog.Builder(this@ReWithdrawActivity)
                        .setTitle("抱歉，个体工商户提现通道暂时无法服务，请试试其它提现方式。")
                        .setPositiveButton("确定") { dialog, which ->
                            EventBus.getDefault().post(WithdrawEvent())
                            finish()
                        }
                        .create()
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.show()
                }
                52 -> {
                    val dialog = MMiddleAlertDialog.Builder(this@ReWithdrawActivity)
                        .setTitle("您本月的提现额度已用完。请试试其它提现方式。")
                        .setPositiveButton("确定") { dialog, which ->
                            EventBus.getDefault().post(WithdrawEvent())
                            finish()
                        }
                        .create()
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.show()
                }
                else -> {
                    // For any other status, yfengongAuthStatus decides. Null or 2 opens the result
                    // screen. 1 opens YFGAuthActivity with request code 0x124, which
                    // onActivityResult checks. 3 resubmits immediately. Any other value does
                    // nothing.
                    when (withdrawResponse.yfengongAuthStatus) {
                        null, 2 -> {
                            startActivity(WithdrawResultActivity.createIntent(this@ReWithdrawActivity, withdrawResponse))
                            // This post also reaches this activity's own subscriber, which calls
                            // finish as well.
                            EventBus.getDefault().post(WithdrawEvent())
                            finish()
                        }
                        1 -> {
                            startActivityForResult(Intent(this@ReWithdrawActivity, YFGAuthActivity::class.java), 0x124)
                        }
                        3 -> {
                            reWithdraw()
                        }
                    }
                }
            }

        } else {
            startActivity(WithdrawResultActivity.createIntent(this@ReWithdrawActivity, withdrawResponse))
            EventBus.getDefault().post(WithdrawEvent())
            finish()
        }
    }

    /**
     * A successful YFG authorisation resubmits, as WithdrawActivity does.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0x124 && resultCode == Activity.RESULT_OK) {
            reWithdraw()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Closes this screen whenever any WithdrawEvent is posted, whether from here or elsewhere;
     * MAIN mode delivers it on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun withdraw(event: WithdrawEvent) {
        finish()
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_re_withdraw
    }

    inner class ReWithdrawAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Holds at most one header at index 0, followed by works; items are typed Any? and told
         * apart only by their runtime type.
         */
        private val data: MutableList<Any?> = arrayListOf()

        fun addHeader(bean: Any?) {
            data.clear()
            data.add(bean)
            notifyDataSetChanged()
        }

        /**
         * Appends without clearing, so a second call duplicates the works until addHeader resets
         * the list.
         */
        fun addContents(beans: List<Any?>) {
            data.addAll(beans)
            notifyDataSetChanged()
        }

        /**
         * View type 1 gets the header layout; every other value gets the work layout.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 1) {
                inflate(viewGroup, R.layout.item_re_withdraw_header)
            } else {
                inflate(viewGroup, R.layout.item_withdraw_work)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            // An item of neither type, such as a null, is left unbound and shows whatever the
            // inflated layout holds.
            when(val bean = data[i]) {
                is WithdrawWorkBean -> {
                    holder.itemView.apply {
                        tv_name.text = bean.workName
                        tv_time.text = bean.createTime
                        tv_price.text = "￥ ${bean.amount}"

                        // Every work row in this list has its check mark hidden.
                        iv_check.visibility = View.GONE
                    }
                }
                is WithdrawRecordDetailResponse -> {
                    holder.itemView.apply {
                        tv_amount.text = "实际到账: ￥${bean.withdrawBankAmount}"
                        tv_tax.text = "个人所得税: ￥${bean.withdrawTax}"
                        tv_work_count.text = "${bean.withdrawSettleNum}个结算，涉及${bean.withdrawWorkNum}个工作"
                    }
                }
            }
        }

        /**
         * Must agree with onCreateViewHolder: a header maps to 1, and everything else, null
         * included, maps to 2.
         */
        override fun getItemViewType(position: Int): Int {
            return when(data[position]) {
                is WithdrawRecordDetailResponse -> 1
                else -> 2
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }
    }
}
