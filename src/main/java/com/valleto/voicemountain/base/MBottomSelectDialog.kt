/*
 * Shows a list of items as a bottom sheet dialog with an optional title and a cancel row. The
 * items and the click callback come in through the constructor. onCreate builds the views and
 * hands the items to the inner adapter. On a tap, the adapter reports the position and item to the
 * callback and then cancels the dialog. The cancel row either runs a listener set through
 * setCancelListener or cancels the dialog itself.
 */
package com.valleto.voicemountain.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valleto.voicemountain.R
import com.valleto.voicemountain.ext.inflate

class MBottomSelectDialog(context: Context, private val mItems: List<Any>?, private var mTitle: String?, private val mOnItemClick: ((postion: Int, data: Any) -> Unit)?) : Dialog(context, R.style.DialogTranslucentNoTitleWithDim) {

    private var mCancelListener: (() -> Unit)? = null

    /**
     * Passes an empty title, which onCreate treats like no title, so the title view is hidden.
     */
    constructor(context: Context, items: List<Any>?, onItemClick: ((postion: Int, data: Any) -> Unit)?) : this(context, items, "", onItemClick)

    fun setCancelListener(cancelListener: (() -> Unit)?) {
        mCancelListener = cancelListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_bottom_select)
        findViewById<TextView>(R.id.tv_bottom_select_cancel).setOnClickListener({

            // With a listener set, the cancel row only runs that listener and does not close the
            // dialog; without one it cancels.
            if (mCancelListener == null) {
                cancel()
            } else {
                mCancelListener?.invoke()
            }

        })

        if (TextUtils.isEmpty(mTitle)) {
            findViewById<TextView>(R.id.tv_title_select).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_title_select).text = mTitle
        }

        // A null item list becomes an empty one, so the sheet shows no rows.
        val adapter = MBottomSelectAdapter(mItems ?: ArrayList())

        findViewById<RecyclerView>(R.id.rv_bottom_select).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_bottom_select).isNestedScrollingEnabled = false

        val window = window
        if (window != null) {
            val lp = window.attributes
            window.setGravity(Gravity.BOTTOM)
            window.setWindowAnimations(R.style.anim_slide_share_from_bottom)
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    /**
     * Inner so that a row tap can reach the dialog's click callback and call its cancel.
     */
    inner class MBottomSelectAdapter(private val data: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return inflate(parent, R.layout.item_bottom_select)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemView = holder.itemView
            val o = data[position]
            // Only CharSequence items get their text shown; any other item is shown as an empty
            // row but is still passed to the callback when tapped.
            if (o is CharSequence) {
                itemView.findViewById<TextView>(R.id.tv_bottom_select_content).text = o
            } else if (o is String) {
                itemView.findViewById<TextView>(R.id.tv_bottom_select_content).text = o
            } else {
                itemView.findViewById<TextView>(R.id.tv_bottom_select_content).text = ""
            }

            holder.itemView.setOnClickListener { v ->
                mOnItemClick?.invoke(holder.adapterPosition, o)
                cancel()
            }

        }

        override fun getItemCount(): Int {
            return data.size
        }

    }
}
