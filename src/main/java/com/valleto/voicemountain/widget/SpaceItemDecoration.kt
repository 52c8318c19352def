/*
 * Item decoration that adds space pixels above each row except the first.
 */
package com.valleto.voicemountain.widget

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * 列表行间距：除第一行外，每行上方留space像素
 */
class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position 0, and -1 for a view with no adapter position, get no offset.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = space
        }
    }
}
