/*
 * Shows a three-column grid of badges and, when a badge is tapped, fetches its details and opens a
 * dialog for them. The fragment's arguments carry two lists: the badges to show and the ids of
 * badges the user holds, which decide each name's text colour. afterCreate must run before any
 * tap, since it builds the adapter that copies badgeList and sets the click handlers. A tap calls
 * loadBadgeDetail, and its result goes through showBadgeDialog, which opens MultipleBadgeDialog
 * when there is more than one detail entry and BadgeDialog when there is exactly one.
 */
package com.valleto.voicemountain.mine.badge

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseFragment
import com.valleto.voicemountain.base.MToast
import com.valleto.voicemountain.bean.BadgeBean
import com.valleto.voicemountain.bean.BadgeDetailResponse
import com.valleto.voicemountain.bean.request.BadgeDetailRequest
import com.valleto.voicemountain.ext.inflate
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.service.process.RxStreamUtils
import com.valleto.voicemountain.widget.GlideCircleTransform
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_badge.*
import kotlinx.android.synthetic.main.item_badge.view.*
import java.io.Serializable

class BadgeFragment : BaseFragment() {

    /**
     * The badges the grid is built from. It is replaced from the arguments only while still empty,
     * so data given through updateData before afterCreate is kept.
     */
    private var badgeList: MutableList<BadgeBean?> = mutableListOf()
    /**
     * Ids the user holds; onBindViewHolder checks each badge id against this list to pick the text
     * colour.
     */
    private var userList: MutableList<Int?> = mutableListOf()

    private lateinit var badgeAdapter: BadgeAdapter

    override fun afterCreate() {
        super.afterCreate()
        userList = arguments?.getSerializable("user_list") as MutableList<Int?>
        if (badgeList.isEmpty()) {
            badgeList = arguments?.getSerializable("badge_list") as MutableList<BadgeBean?>
        }
        badgeAdapter = BadgeAdapter()
        rv_list.layoutManager = GridLayoutManager(context!!, 3)
        rv_list.adapter = badgeAdapter
        // The adapter copies the list into its own storage, so later changes to badgeList do not
        // reach the grid on their own.
        badgeAdapter.addData(badgeList)
    }

    /**
     * Replaces the contents of badgeList in place. The adapter keeps its own copy, so the grid
     * shows this data only after afterCreate runs addData again.
     */
    fun updateData(data: List<BadgeBean>) {
        badgeList.clear()
        badgeList.addAll(data)
    }

    private fun loadBadgeDetail(badgeId: Int?) {
        // The loading dialog is hidden on both the success and the error path.
        showDialogLoading()
        val request = BadgeDetailRequest()
        request.badgeId = badgeId
        addDisposable(DataProvider.getDataService().getBadgeDetail(request)
                .compose(RxStreamUtils.apply())
                .subscribe(Consumer { data ->
                    hideDialogLoading()
                    // When the response or its payload is null, only the loading dialog is hidden
                    // and no badge dialog opens.
                    data?.t?.let {
                        showBadgeDialog(it)
                    }
                }, Consumer {
                    hideDialogLoading()
                    MToast.showShort(it?.message)
                }))
    }

    private fun showBadgeDialog(response: BadgeDetailResponse) {
        if (response.badgeInfoList == null || response.badgeInfoList!!.isEmpty()) return
        // With more than one entry the pager dialog opens on the first entry flagged
        // isCurrent; index stays 0 when none is flagged, and null entries are skipped.
        if (response.badgeInfoList!!.size > 1) {
            var index = 0
            run loop@{
                response.badgeInfoList!!.forEachIndexed { i, bean ->
                    bean?.let {
                        if (it.isCurrent()) {
                            index = i
                            // Leaving the run block stops forEachIndexed at the first match, so
                            // for entries [A, B current, C current] index becomes 1.
                            return@loop
                        }
                    }
                }
            }
            MultipleBadgeDialog(context, response.badgeInfoList!!, index).show()
            return
        }
        // A single entry that is null opens no dialog.
        if (response.badgeInfoList!![0] == null) return
        BadgeDialog(context!!, response.badgeInfoList!![0]!!).show()
    }

    inner class BadgeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val data = mutableListOf<BadgeBean?>()

        /**
         * A null argument leaves the current items as they are, while an empty list clears them.
         */
        fun addData(data: List<BadgeBean?>?) {
            data?.let {
                this.data.clear()
                if (it.isNotEmpty()) {
                    this.data.addAll(it)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return inflate(parent, R.layout.item_badge)
        }

        override fun getItemCount(): Int = data.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            with(holder.itemView) {
                val bean = data[position]
                Glide.with(context).load(bean?.logo).transform(GlideCircleTransform(context)).into(iv_badge)
                tv_badge.text = bean?.name
                // Held badges get dark text and all others light grey; a null bean gives a null
                // id, which matches only if userList holds a null.
                if (userList.contains(bean?.id)) {
                    tv_badge.setTextColor(Color.parseColor("#333333"))
                } else {
                    tv_badge.setTextColor(Color.parseColor("#CECFD0"))
                }

                // Each tap starts a new detail request for that badge.
                setOnClickListener {
                    loadBadgeDetail(bean?.id)
                }
            }
        }
    }

    companion object {
        /**
         * Both casts throw ClassCastException unless the lists are Serializable at runtime, since
         * the Bundle stores them with putSerializable. A category without a badge list gets an
         * empty one.
         */
        fun newInstance(dataList: List<BadgeBean>?, userList: List<Int?>): BadgeFragment {
            return BadgeFragment().also {
                val bundle = Bundle()
                bundle.putSerializable("badge_list", (dataList ?: mutableListOf()) as Serializable)
                bundle.putSerializable("user_list", userList as Serializable)
                it.arguments = bundle
            }
        }
    }

    override fun getContentViewId(): Int = R.layout.fragment_badge
}
