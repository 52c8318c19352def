package com.valleto.voicemountain.base

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView

import com.valleto.voicemountain.R
import com.valleto.voicemountain.ext.inflate

/**
 * Wraps delegate and shows a single row with emptyDesc while delegate has no items. Otherwise it
 * forwards every call to delegate.
 */
open class EmptyAdapter(
    private val emptyDesc: String,
    private val delegate: RecyclerView.Adapter<RecyclerView.ViewHolder>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // When delegate reports a whole-set change, this adapter refreshes fully, so the empty row
        // or the delegate rows are chosen again.
        delegate.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                notifyDataSetChanged()
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each call checks delegate's current count, so the choice follows the data at that
        // moment.
        return if (delegate.itemCount == 0) {
            inflate(parent, R.layout.item_status_empty)
        } else {
            delegate.onCreateViewHolder(parent, viewType)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The empty row reports view type 999.
        return if (delegate.itemCount == 0) 999 else delegate.getItemViewType(position)
    }

    override fun getItemCount(): Int {
        // With 0 delegate items this gives 1 row, bound to tv_empty. With 3 items it gives 3 rows,
        // all bound by delegate.
        return if (delegate.itemCount == 0) 1 else delegate.itemCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (delegate.itemCount == 0) {
            holder.itemView.findViewById<TextView>(R.id.tv_empty).text = emptyDesc
        } else {
            delegate.onBindViewHolder(holder, position)
        }
    }
}
