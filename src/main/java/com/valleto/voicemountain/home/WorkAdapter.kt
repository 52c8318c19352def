/*
 * Shows a list of WorkBean rows, one item_work layout each, from a list that callers fill through
 * addData. onBindViewHolder fills each row's image, optional tag, name, price line, status and
 * click target. It then rebuilds a strip of at most three chips, made by getTagTv, from the bean's
 * labels, its badges whose necessary is 0, or one default chip. Rows are recycled, so each bind
 * sets every view in both branches and empties the chip strip before adding to it.
 */
package com.valleto.voicemountain.home

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.valleto.voicemountain.R
import com.valleto.voicemountain.bean.WorkBadgeBean
import com.valleto.voicemountain.bean.WorkBean
import com.valleto.voicemountain.ext.dp2px
import com.valleto.voicemountain.ext.inflate
import com.valleto.voicemountain.widget.GlideRoundTransform

class WorkAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter's only state. getItemCount and onBindViewHolder read it directly, so a change
     * made outside addData needs its own notify call.
     */
    val data = mutableListOf<WorkBean>()

    /**
     * A null list returns at once and leaves the rows as they are, even when isClear is true. An
     * empty list with isClear true clears every row, and any call past the null check redraws the
     * whole list.
     */
    fun addData(isClear: Boolean, data: List<WorkBean>?) {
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

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return inflate(parent, R.layout.item_work)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val bean = data[pos]
        holder.itemView.apply {
            Glide.with(context).load(bean?.workLogo)
                    .transform(GlideRoundTransform(context, 6))
                    .into(findViewById<ImageView>(R.id.iv_pic))

            // Visibility is set in both branches so a recycled row never keeps the previous bean's
            // tag.
            if (bean?.getWorkTag().isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_work_tag).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tv_work_tag).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_work_tag).text = bean?.getWorkTag()
                findViewById<TextView>(R.id.tv_work_tag).background = bean?.getWorkTagDrawable(context)
            }


            findViewById<TextView>(R.id.tv_name).text = bean?.workName

            // The price is viewPrice if non-empty, else workUnitPrice, else a fixed fallback text.
            // For viewPrice "" and workUnitPrice "30" the line is "￥ 30" plus the fixed suffix.
            // For viewPrice "5" and viewPriceType "h" it is "￥ 5/h".
            val viewPrice = if (bean?.viewPrice.isNullOrEmpty()) {
                if (bean?.workUnitPrice.isNullOrEmpty()) {
                    "暂无"
                } else {
                    bean?.workUnitPrice
                }
            } else {
                bean?.viewPrice
            }
            findViewById<TextView>(R.id.tv_price).text = "￥ $viewPrice"
            // The suffix depends on viewPrice alone, so the unit-price and fallback cases share
            // the fixed suffix.
            if (!bean?.viewPrice.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_price).append("/${bean?.viewPriceType}")
            } else {
                findViewById<TextView>(R.id.tv_price).append("/任务")
            }
            findViewById<TextView>(R.id.tv_status).text = bean?.getWorkStatusDesc()
            // Only an isWorkValid() result of true picks the first color; false or null picks the
            // second.
            findViewById<TextView>(R.id.tv_status).setTextColor(Color.parseColor(if (bean?.isWorkValid() == true) "#FF9B07" else "#999999"))

            setOnClickListener {
                context.startActivity(WorkDetailActivity.createIntent(context, bean?.id))
            }

            // 标签
            var labels: List<String?> = bean?.labelList ?: arrayListOf()
            var orBadgeList: List<WorkBadgeBean?> = bean?.badgeList ?: arrayListOf()
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.setMargins(0, 0, context.dp2px(5f), 0)
            // Chip slots left. Labels, then badges, then the default chip draw from these three,
            // and the shared lp gives each chip the same 5dp right margin.
            var currMax = 3

            findViewById<LinearLayout>(R.id.ll_tag).removeAllViews()

            if (labels.isNotEmpty()) {
                for (s in labels) {
                    // The check comes before the decrement, so at most three labels are drawn; a
                    // null label becomes an empty chip.
                    if (currMax == 0) break
                    currMax--
                    findViewById<LinearLayout>(R.id.ll_tag).addView(
                            getTagTv(context, s ?: "", R.drawable.cor_2_solid_ffffff_stroke_dad8d8_0_5_dp, Color.parseColor("#DAD8D8")), lp
                    )
                }
            }

            if (currMax > 0) {
                if(currMax == 3 && orBadgeList.isEmpty()){
                    findViewById<LinearLayout>(R.id.ll_tag).visibility = View.GONE
                }else {
                    findViewById<LinearLayout>(R.id.ll_tag).visibility = View.VISIBLE
                    for (orBadge in orBadgeList) {
                        if (currMax == 0) break
                        // Only badges whose necessary equals 0 take a slot; a null badge has a
                        // null necessary and is skipped.
                        if (orBadge?.necessary != 0) continue
                        currMax--
                        findViewById<LinearLayout>(R.id.ll_tag).addView(
                                getTagTv(context, orBadge?.name ?: "", R.drawable.cor_2_solid_ffffff_stroke_fea11c_0_5_dp, Color.parseColor("#FEA11C")), lp
                        )
                    }

                    // Still 3 here means no label and no badge with necessary 0, for example no
                    // labels and one badge with necessary 1. In that case one default chip fills
                    // the strip.
                    if(currMax == 3){
                        findViewById<LinearLayout>(R.id.ll_tag).addView(
                                getTagTv(context, "简单易上手", R.drawable.cor_2_solid_ffffff_stroke_a9c95a_0_5_dp, Color.parseColor("#A9C95A")), lp
                        )
                    }

                }
            } else {
                findViewById<LinearLayout>(R.id.ll_tag).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Builds one chip: 11sp text in txtColor over the bgRes drawable, padded 6dp by 3.5dp. Its
     * margins come from the layout params the caller passes to addView.
     */
    private fun getTagTv(context: Context, content: String, bgRes: Int, txtColor: Int): TextView {
        val tagTv = TextView(context)
        tagTv.textSize = 11f
        tagTv.setPadding(
                context.dp2px(6f),
                context.dp2px(3.5f),
                context.dp2px(6f),
                context.dp2px(3.5f))
        tagTv.setTextColor(txtColor)
        tagTv.background = ContextCompat.getDrawable(context, bgRes)
        tagTv.text = content
        return tagTv
    }
}
