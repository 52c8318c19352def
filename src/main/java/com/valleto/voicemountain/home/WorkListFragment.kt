/*
 * Shows one paged, sortable list of works for the type passed to newInstance. afterCreate wires a
 * sort button that cycles mSortType through three states and reloads, attaches a WorkAdapter to
 * the SwipeRecyclerView and asks for page 0. loadWorkList turns mType and mSortType into a
 * WorkListRequest, runs it on an io thread and handles the reply on the main thread. There it
 * feeds the adapter, the empty view and the list footer, and advances page. refresh reloads from
 * page 0 and posts HomeListRefreshEvent once its reply or error arrives.
 */
package com.valleto.voicemountain.home

import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseFragment
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.WorkBean
import com.valleto.voicemountain.bean.WorkListResponse
import com.valleto.voicemountain.bean.request.WorkListRequest
import com.valleto.voicemountain.event.HomeListRefreshEvent
import com.valleto.voicemountain.service.BaseResponse
import com.valleto.voicemountain.service.DataProvider
import com.yanzhenjie.recyclerview.SwipeRecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class WorkListFragment : BaseFragment() {

    companion object {
        private const val EXTRA_TYPE = "type"
        /**
         * A null type is stored as 0, the same as a missing argument in afterCreate.
         */
        fun newInstance(type: Int?): WorkListFragment {
            val fragment = WorkListFragment()
            val args = Bundle()
            args.putInt(EXTRA_TYPE, type ?: 0)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var workAdapter: WorkAdapter
    /**
     * Index of the last page that arrived. It is 0 before any load, so the first load-more asks
     * for page 1.
     */
    private var page = 0
    /**
     * Picks the request filters in loadWorkList; values other than 0 to 6 leave them unset.
     */
    private var mType = 0

    /**
     * Sort state 0, 1 or 2, sent as subSortType.
     */
    private var mSortType = 0

    override fun afterCreate() {
        super.afterCreate()
        mSortType = 0
        mType = arguments?.getInt(EXTRA_TYPE, 0) ?: 0

        // Each tap moves the state 0 to 1, 1 to 2 and 2 back to 0. State 1 highlights the label
        // and down arrow, 2 highlights the label and up arrow, and 0 resets both arrows and the
        // label color.
        requireView().findViewById<LinearLayout>(R.id.btn_filter).setOnClickListener {
            when (mSortType) {
                2 -> {
                    mSortType = 0
                    requireView().findViewById<TextView>(R.id.tv_filter).setTextColor(Color.parseColor("#999999"))
                    requireView().findViewById<ImageView>(R.id.iv_hint_up).background = ContextCompat.getDrawable(context!!, R.drawable.ic_arrow_up_common)
                    requireView().findViewById<ImageView>(R.id.iv_hint_down).background = ContextCompat.getDrawable(context!!, R.drawable.ic_arrow_down_common)
                }
                1 -> {
                    mSortType = 2
                    requireView().findViewById<TextView>(R.id.tv_filter).setTextColor(Color.parseColor("#FF9B07"))
                    requireView().findViewById<ImageView>(R.id.iv_hint_up).background = ContextCompat.getDrawable(context!!, R.drawable.ic_arrow_up_selected)
                    requireView().findViewById<ImageView>(R.id.iv_hint_down).background = ContextCompat.getDrawable(context!!, R.drawable.ic_arrow_down_common)
                }
                0 -> {
                    mSortType = 1
                    requireView().findViewById<TextView>(R.id.tv_filter).setTextColor(Color.parseColor("#FF9B07"))
                    requireView().findViewById<ImageView>(R.id.iv_hint_up).background = ContextCompat.getDrawable(context!!, R.drawable.ic_arrow_up_common)
                    requireView().findViewById<ImageView>(R.id.iv_hint_down).background = ContextCompat.getDrawable(context!!, R.drawable.ic_arrow_down_selected)
                }
            }
            // Runs after the state change, so the new request carries the new mSortType and the
            // rows are replaced from page 0.
            refresh()

        }
        // The adapter and layout manager are in place before the first load, whose reply calls
        // workAdapter.
        workAdapter = WorkAdapter()
        requireView().findViewById<SwipeRecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(context!!)
        requireView().findViewById<SwipeRecyclerView>(R.id.rv_list).adapter = workAdapter
        requireView().findViewById<SwipeRecyclerView>(R.id.rv_list).isNestedScrollingEnabled = true
        requireView().findViewById<SwipeRecyclerView>(R.id.rv_list).setLoadMoreListener(object : SwipeRecyclerView.LoadMoreListener {
            override fun onLoadMore() {
                // A load-more neither resets the rows nor counts as a refresh, so a successful
                // reply posts no event.
                loadWorkList(false,false)
            }
        })
        // The first load resets to page 0 but is not a refresh, so a successful reply posts no
        // event.
        loadWorkList(true,false)
    }

    /**
     * isReset chooses page 0 and, on success, replaces the rows. isRefresh only decides whether a
     * reply that passes the overtaken check posts HomeListRefreshEvent.
     */
    private fun loadWorkList(isReset: Boolean,isRefresh:Boolean) {
        // The page asked for counts from 0; a load-more after page 2 asks for page 3. this.page
        // moves to it only when it arrives, so a failed page is asked for again.
        val page = if (isReset) 0 else this.page + 1
        val request = WorkListRequest()
        request.pageNum = page
        // Type 0 sends sortType 1 with subSortType only when a sort is chosen, else sortType 0.
        // Types 1 to 6 always send sortType 1, pass mSortType even when it is 0, and add a fixed
        // startType or workType.
        when (mType) {
            0 -> {
                if (mSortType > 0) {
                    request.sortType = 1
                    request.subSortType = mSortType
                } else {
                    request.sortType = 0
                }
            }
            1 -> {
                request.sortType = 1
                request.startType = 101
                request.subSortType = mSortType
            }
            2 -> {
                request.sortType = 1
                request.startType = 102
                request.subSortType = mSortType
            }
            3 -> {
                request.sortType = 1
                request.workType = 1
                request.subSortType = mSortType
            }
            4 -> {
                request.sortType = 1
                request.workType = 3
                request.subSortType = mSortType
            }
            5 -> {
                request.sortType = 1
                request.workType = 2
                request.subSortType = mSortType
            }
            6 -> {
                request.sortType = 1
                request.workType = 4
                request.subSortType = mSortType
            }
        }

        addDisposable(DataProvider.getDataService().getWorkList(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<BaseResponse<WorkListResponse>> { response ->
                    // A load-more that a later load or refresh has overtaken is dropped.
                    if (!isReset && page != this.page + 1) return@Consumer
                    // Posted before the reply is checked, so a refresh posts it even for a null
                    // reply, null data or an error code.
                    if(isRefresh){
                        EventBus.getDefault().post(HomeListRefreshEvent())
                    }
                    // A null reply leaves this.page as it was, so the next load-more asks for the
                    // same page again.
                    if (response == null) {
                        if (page > 0) {
                            requireView().findViewById<SwipeRecyclerView>(R.id.rv_list).loadMoreError(-1, "请求异常")
                        } else {
                            requireView().findViewById<View>(R.id.view_empty).visibility = View.VISIBLE
                            MToast.show("请求异常", 0)
                        }
                        return@Consumer
                    }
                    when {
                        response.code == 0 -> {
                            val bean = response.data
                            // Missing data is handled the same way as a null reply.
                            if (bean == null) {
                                if (page > 0) {
                                    requireView().findViewById<SwipeRecyclerView>(R.id.rv_list).loadMoreError(-1, "请求异常")
                                } else {
                                    requireView().findViewById<View>(R.id.view_empty).visibility = View.VISIBLE
                                    MToast.show("请求异常", 0)
                                }
                                return@Consumer
                            }
                            val workList: List<WorkBean> = bean.workList ?: emptyList()
                            // The empty view shows only for an empty first page; any page with
                            // rows, or a later empty page, hides it.
                            requireView().findViewById<View>(R.id.view_empty).visibility = if (workList.isEmpty() && page == 0)
                                View.VISIBLE
                            else
                                View.GONE
                            // The footer is told whether this page was empty and, through
                            // bean.hasNext(page + 1), whether more can be loaded.
                            requireView().findViewById<SwipeRecyclerView>(R.id.rv_list).loadMoreFinish(workList.isEmpty(), bean.hasNext(page + 1))
                            // Page 0 replaces the rows and any later page appends to them.
                            workAdapter.addData(page == 0, workList.toMutableList())
                            // Moved only on success, so the overtaken check above lets through
                            // only the reply for the page after this one.
                            this.page = page
                        }
                        // A non-zero code on a later page goes to the footer with the server's
                        // code and message. On the first page the empty view shows and the message
                        // is toasted.
                        page > 0 -> {
                            requireView().findViewById<SwipeRecyclerView>(R.id.rv_list).loadMoreError(response.code, response.msg)
                        }
                        else -> {
                            requireView().findViewById<View>(R.id.view_empty).visibility = View.VISIBLE
                            MToast.show(response.msg, 0)
                        }
                    }
                }, Consumer<Throwable> {
                    // Request errors show the empty view only on the first page, a later page's go
                    // to the list footer, and post HomeListRefreshEvent whether or not this was a
                    // refresh.
                    if (page == 0) {
                        requireView().findViewById<View>(R.id.view_empty).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<SwipeRecyclerView>(R.id.rv_list).loadMoreError(-1, "请求异常")
                    }
                    MToast.showShort(it?.message)
                    EventBus.getDefault().post(HomeListRefreshEvent())
                }))
    }

    /**
     * Reloads from page 0 as a refresh; the sort button calls it, and so can code outside.
     */
    fun refresh(){
        loadWorkList(true,true)
    }

    /**
     * Layout whose rv_list, view_empty, btn_filter, tv_filter and arrow views are looked up above.
     */
    override fun getContentViewId(): Int = R.layout.fragment_work_list
}
