/*
 * Shows several badge detail entries as horizontal pages in a centred dialog, one entry per page.
 * onCreate sets up a horizontal RecyclerView, adds a snap helper so scrolling stops on whole
 * pages, then jumps to curIndex so the dialog opens on the chosen entry. Each page is bound by
 * BadgeItemAdapter, which shows logo, name, level, description, progress and obtained state for
 * one BadgeDetailBean.
 */
package com.valleto.voicemountain.mine.badge

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.valleto.voicemountain.R
import com.valleto.voicemountain.bean.BadgeDetailBean
import com.valleto.voicemountain.ext.inflate
import com.valleto.voicemountain.utils.MiniProgramJumpUtils
import com.valleto.voicemountain.widget.GlideCircleTransform
import kotlinx.android.synthetic.main.dialog_badge.view.*
import kotlinx.android.synthetic.main.dialog_multiple_badge.*

class MultipleBadgeDialog(context: Context?, var badgeList: List<BadgeDetailBean?>, var curIndex: Int = 0) : Dialog(context, R.style.DialogTranslucentNoTitleWithDim) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_multiple_badge)
        vp_badge.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        val adapter = BadgeItemAdapter(context, badgeList)
        vp_badge.adapter = adapter

        // Snapping makes a swipe settle on one entry at a time, like a pager.
        PagerSnapHelper().attachToRecyclerView(vp_badge)

        // Jumps to the entry given by the caller without animation, for example the one flagged
        // current.
        vp_badge.scrollToPosition(curIndex)

        // Centres the dialog and asks for a wrap-content size.
        window?.let {
            val p = it.attributes
            it.setGravity(Gravity.CENTER)
            p.width = ViewGroup.LayoutParams.WRAP_CONTENT
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    inner class BadgeItemAdapter(var context: Context?, var badgeList: List<BadgeDetailBean?>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return inflate(parent, R.layout.dialog_badge)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.itemView.apply {
                val bean = badgeList[position]

                Glide.with(context).load(bean?.logo).transform(GlideCircleTransform(holder.itemView.context)).into(this.iv_badge)
                this.tv_name.text = bean?.name

                this.tv_level.visibility = View.VISIBLE
                this.tv_level.text = "LV${bean?.level}"
                // The name view is marked selected only for obtained badges; for a null bean it
                // stays unselected.
                this.tv_name.isSelected = bean?.isGot == true

                // A null description counts as empty and hides the view; otherwise the text is
                // shown in parentheses.
                val desc = bean?.desc ?: ""
                if (desc.isEmpty()) {
                    this.tv_desc.visibility = View.GONE
                } else {
                    this.tv_desc.visibility = View.VISIBLE
                    this.tv_desc.text = "(${desc})"
                }

                if (bean?.isNeedProgress == true) {
                    this.pb_progress.visibility = View.VISIBLE
                    var i = 0
                    try {
                        // Percentage of completeInfo over conditionValue, truncated: "3" and "10"
                        // give 0.3 times 100, which is 30. A value that cannot be parsed as a
                        // number throws, and the exception is caught, so i stays 0.
                        i = ((bean.completeInfo ?: "0").toFloat() / (bean.conditionValue
                                ?: "0").toFloat() * 100).toInt()
                    } catch (e: Exception) {
                    }
                    this.pb_progress.progress = i

                    this.tv_progress.visibility = View.VISIBLE
                    // The raw values are shown as given, for example "3/10".
                    this.tv_progress.text = "${bean.completeInfo}/${bean.conditionValue}"
                } else {
                    this.pb_progress.visibility = View.GONE
                    this.tv_progress.visibility = View.GONE
                }
                // Obtained badges show their obtained time and never show the action button.
                if (bean?.isGot == true) {
                    this.tv_time.text = "于${bean.getTime}获得"
                    this.btn_option.visibility = View.GONE
                } else {
                    this.tv_time.text = "未获得"
                    // A badge not yet obtained shows the action button only when isShowGotBtn is
                    // true, and a tap on it opens the badge jump through MiniProgramJumpUtils.
                    if (bean?.isShowGotBtn == true) {
                        this.btn_option.visibility = View.VISIBLE
                        this.btn_option.text = "去完成"
                        this.btn_option.setOnClickListener { MiniProgramJumpUtils.getInstance().jump2Badge() }
                    } else {
                        this.btn_option.visibility = View.GONE
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return badgeList.size
        }
    }
}
