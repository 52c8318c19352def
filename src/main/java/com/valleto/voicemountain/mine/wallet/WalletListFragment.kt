/*
 * Shows one paged wallet list in a fragment: income records when the type argument is 0, withdraw
 * records when it is 2, and only the empty view for any other type. afterCreate registers for
 * events, reads the type, attaches the adapter and asks for page 0. Later pages come from the
 * list's load-more callback. loadData fetches a page off the main thread and handles the response
 * on it. It places a year string before the first record of each new year and appends the rows to
 * one shared mixed list, which the inner adapter draws by checking each element's runtime class. A
 * withdraw event reloads the withdraw list from its first page.
 */
package com.valleto.voicemountain.mine.wallet

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseFragment
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.IncomeBean
import com.valleto.voicemountain.bean.WithdrawBean
import com.valleto.voicemountain.bean.request.PageRequest
import com.valleto.voicemountain.bean.request.WithdrawListRequest
import com.valleto.voicemountain.event.WithdrawEvent
import com.valleto.voicemountain.ext.dp2px
import com.valleto.voicemountain.ext.inflate
import com.valleto.voicemountain.mine.withdraw.WithdrawMonthActivity
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.widget.SpaceItemDecoration
import com.yanzhenjie.recyclerview.SwipeRecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_wallet_list.*
import kotlinx.android.synthetic.main.item_income.view.*
import kotlinx.android.synthetic.main.item_wallet_date.view.*
import kotlinx.android.synthetic.main.item_withdraw.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WalletListFragment : BaseFragment(){
    companion object {
        private const val EXTRA_TYPE = "type"
        /**
         * A null type is stored as 0, so a missing type opens the income list.
         */
        fun newInstance(type: Int?): WalletListFragment {
            val fragment = WalletListFragment()
            fragment.arguments = Bundle().apply {
                putInt(EXTRA_TYPE, type ?: 0)
            }
            return fragment
        }

        /**
         * getItemViewType returns 0 for any element that matches none of these, and
         * onCreateViewHolder gives such rows an empty placeholder view.
         */
        object ViewType{
            const val TYPE_DATE = 1
            const val  TYPE_INCOME = 2
            const val  TYPE_WITHDRAW = 3
        }
    }
    /**
     * Set once in afterCreate from the arguments. It picks the request branch in loadData and
     * decides whether a withdraw event reloads the list.
     */
    private var mType = 0
    /**
     * Number of the last page whose rows were added. loadData writes it only after a successful
     * page.
     */
    private var page = 0
    private lateinit var walletAdapter: WalletAdapter
    /**
     * The adapter is given this same list object, so its addData fills it with IncomeBean or
     * WithdrawBean records and year strings mixed together.
     */
    private val data = mutableListOf<Any>()

    /**
     * Year of the last header added. It is kept across load-more pages so a year that continues
     * onto the next page does not get a second header. For example, page 0 ends in 2023 and page 1
     * starts with 2023 records, so page 1's first header is only added when 2022 appears.
     */
    private var lastCurYear = ""

    override fun getContentViewId(): Int {
        return R.layout.fragment_wallet_list
    }

    override fun afterCreate() {
        super.afterCreate()
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)
        mType = arguments?.getInt(EXTRA_TYPE, 0) ?: 0
        walletAdapter = WalletAdapter(data)
        rv_list.layoutManager = LinearLayoutManager(context!!)
        rv_list.adapter = walletAdapter
        rv_list.addItemDecoration(SpaceItemDecoration(context!!.dp2px(10)))

        // Each load-more asks loadData for the page after the last one that succeeded.
        rv_list.setLoadMoreListener(object : SwipeRecyclerView.LoadMoreListener {
            override fun onLoadMore() {
                loadData(false)
            }
        })
        loadData(true)
    }

    private fun loadData(isReset: Boolean) {
        // Pages are zero-based, so page 0 always means the first load or a reset. The counter
        // moves to a page only when it arrives, so a failed page is asked for again.
        val page = if (isReset) 0 else (this.page + 1)
        // A reset clears the year so the first dated record of page 0 always gets a header.
        lastCurYear = if (isReset) "" else lastCurYear
        // Branches 0 and 2 run the same steps. They differ only in the request class, the service
        // call, and which field supplies the year.
        when (mType) {
            0 -> {
                val request = PageRequest().apply {
                    pageNum = page
                }
                // The request runs on the io scheduler, and the callbacks run on the main thread
                // because they touch views. The subscription is handed to addDisposable.
                addDisposable(DataProvider.dataService.getIncomeList(request).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        // A load-more that a later load or refresh has overtaken is dropped.
                        if (!isReset && page != this.page + 1) return@Consumer
                        // A missing body is reported in the load-more footer on later pages. On
                        // the first page it raises a toast and shows the empty view.
                        if (it == null) {
                            if (page > 0) {
                                rv_list.loadMoreError(-1, "请求异常")
                            } else {
                                MToast.show("请求异常", 0)
                                view_empty.visibility = View.VISIBLE
                            }
                        } else {
                            // Only code 0 counts as success. Any other code shows the server's msg
                            // in the same places as a failure.
                            if (it.code == 0) {
                                val data = it.data
                                if (data == null) {
                                    if (page > 0) {
                                        rv_list.loadMoreError(-1, "请求异常")
                                    } else {
                                        MToast.show("请求异常", 0)
                                        view_empty.visibility = View.VISIBLE
                                    }
                                } else {
                                    // A null list is handled as an empty page.
                                    val list = data.list ?: listOf()
                                    // The empty view is shown only when the first page has no
                                    // records. Any other successful page hides it.
                                    view_empty.visibility =
                                        if (list.isEmpty() && page == 0) View.VISIBLE else View.GONE
                                    // The second argument is data.hasNext called with the number
                                    // of the page that would come next.
                                    rv_list.loadMoreFinish(list.isEmpty(), data.hasNext(page + 1))
                                    val listData = mutableListOf<Any>()
                                    // a year header goes before the first item of each new year
                                    list.forEach {
                                        // The year is the first four characters of createTime, so
                                        // "2023-05-01" gives "2023". A null or shorter value gives
                                        // "" and adds no header.
                                        val curYear = it?.createTime?.let {
                                            if (it.length >= 4) {
                                                it.substring(0, 4)
                                            } else {
                                                ""
                                            }
                                        } ?: ""
                                        // An empty year never replaces lastCurYear, so a record
                                        // without a date stays in the current year's group.
                                        if (curYear != lastCurYear && curYear.isNotEmpty()) {
                                            lastCurYear = curYear
                                            listData.add(lastCurYear)
                                        }
                                        listData.add(it)
                                    }
                                    // Page 0 clears the old rows before adding the new ones, so a
                                    // refresh replaces the list instead of appending to it.
                                    walletAdapter.addData(page == 0, listData)
                                    // The counter moves only here, after the rows are in the list.
                                    this.page = page
                                }
                            } else {
                                if (page > 0) {
                                    rv_list.loadMoreError(it.code, it.msg)
                                } else {
                                    MToast.show(it.msg, 0)
                                    view_empty.visibility = View.VISIBLE
                                }
                            }
                        }
                    }, Consumer {
                        // A transport error shows the empty view on the first page and goes to the
                        // load-more footer on later ones.
                        if (page > 0) rv_list.loadMoreError(-1, "请求异常") else view_empty.visibility = View.VISIBLE
                        // Shows the throwable's message, which may be null.
                        MToast.showShort(it?.message)
                    })
                )
            }
            // Withdraw list, with the same flow as the income branch.
            2 -> {
                val request = WithdrawListRequest().apply {
                    pageNum = page
                }
                addDisposable(DataProvider.dataService.getWithdrawList(request).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        // A load-more that a later load or refresh has overtaken is dropped.
                        if (!isReset && page != this.page + 1) return@Consumer
                        if (it == null) {
                            if (page > 0) {
                                rv_list.loadMoreError(-1, "请求异常")
                            } else {
                                MToast.show("请求异常", 0)
                                view_empty.visibility = View.VISIBLE
                            }
                        } else {
                            if (it.code == 0) {
                                val data = it.data
                                if (data == null) {
                                    if (page > 0) {
                                        rv_list.loadMoreError(-1, "请求异常")
                                    } else {
                                        MToast.show("请求异常", 0)
                                        view_empty.visibility = View.VISIBLE
                                    }
                                } else {
                                    val list = data.list ?: listOf()
                                    view_empty.visibility =
                                        if (list.isEmpty() && page == 0) View.VISIBLE else View.GONE
                                    rv_list.loadMoreFinish(list.isEmpty(), data.hasNext(page + 1))
                                    val listData = mutableListOf<Any>()
                                    // a year header goes before the first item of each new year
                                    list.forEach {
                                        // The year comes from the first four characters of
                                        // withdrawMonth instead of createTime.
                                        val curYear = it?.withdrawMonth?.let {
                                            if (it.length >= 4) {
                                                it.substring(0, 4)
                                            } else {
                                                ""
                                            }
                                        } ?: ""
                                        if (curYear != lastCurYear && curYear.isNotEmpty()) {
                                            lastCurYear = curYear
                                            listData.add(lastCurYear)
                                        }
                                        listData.add(it)
                                    }
                                    walletAdapter.addData(page == 0, listData)
                                    this.page = page
                                }
                            } else {
                                if (page > 0) {
                                    rv_list.loadMoreError(it.code, it.msg)
                                } else {
                                    MToast.show(it.msg, 0)
                                    view_empty.visibility = View.VISIBLE
                                }
                            }
                        }
                    }, Consumer {
                        if (page > 0) rv_list.loadMoreError(-1, "请求异常") else view_empty.visibility = View.VISIBLE
                        MToast.showShort(it?.message)
                    })
                )
            }
            else -> {
                // Any other type makes no request and shows only the empty view.
                view_empty.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Public entry that reloads from page 0, which replaces the current rows.
     */
    fun refresh() {
        loadData(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun withdraw(event: WithdrawEvent){
        if (mType == 2) {
            loadData(true)
        }
    }

    inner class WalletAdapter(private val data: MutableList<Any>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * A null list is ignored without a redraw. Otherwise isClear empties the shared list
         * first, and notifyDataSetChanged redraws every row because positions may all have moved.
         */
        fun addData(isClear: Boolean, data: List<Any>?) {
            if (data == null) {
                return
            }
            if (isClear) {
                this.data.clear()
            }
            if (data.isNotEmpty()) {
                this.data.addAll(data)
            }
            notifyDataSetChanged()
        }

        /**
         * Each known view type gets its own layout through the inflate extension. An unknown type
         * gets a bare View so the list still has a holder to bind.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return when (viewType) {
                Companion.ViewType.TYPE_DATE -> inflate(parent, R.layout.item_wallet_date)
                Companion.ViewType.TYPE_INCOME -> inflate(parent, R.layout.item_income)
                Companion.ViewType.TYPE_WITHDRAW -> inflate(parent, R.layout.item_withdraw)
                else-> object : RecyclerView.ViewHolder(View(parent.context)) {}
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * The row type comes from the element's runtime class, and year headers are the plain
         * String elements.
         */
        override fun getItemViewType(position: Int): Int {
            val t = data[position]
            return when {
                t is IncomeBean -> Companion.ViewType.TYPE_INCOME
                t is WithdrawBean -> Companion.ViewType.TYPE_WITHDRAW
                t is String -> Companion.ViewType.TYPE_DATE
                else -> 0
            }
        }

        /**
         * Fields are set through the synthetic ids of whichever layout the view type inflated.
         * Elements of any other class are left unbound.
         */
        override fun onBindViewHolder(p0: RecyclerView.ViewHolder, pos: Int) {
            val itemView = p0.itemView
            val item = data[pos]
            when (item) {
                is IncomeBean -> {
                    itemView.tv_title.text = item.workName
                    itemView.tv_time.text = item.createTime
                    // The amount is shown after a currency sign and a space, as returned by the
                    // server.
                    itemView.tv_income_amount.text = "￥ ${item.tradeAmount}"
                    itemView.tv_desc.text = item.getDesc()
                }
                is WithdrawBean -> {
                    // The month number is followed by the month character.
                    itemView.tv_month.text = "${item.month}月"
                    itemView.tv_withdraw_amount.text = "￥ ${item.totalWithdraw}"
                    // The listener is set again on every bind, so a recycled holder opens the
                    // month of the record it now shows.
                    itemView.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(p0: View?) {
                            // Opens the month detail screen for this record's withdrawMonth.
                            // startActivity is the fragment's method, which the inner class can
                            // reach.
                            startActivity(WithdrawMonthActivity.createIntent(itemView.context, item.withdrawMonth))
                        }
                    })
                }
                is String -> {
                    // The header text is the four-character year taken from the records.
                    itemView.tv_year_title.text = item
                }
            }
        }
    }
}
