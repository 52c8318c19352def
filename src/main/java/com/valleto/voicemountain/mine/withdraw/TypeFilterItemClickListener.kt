/*
 * Passes the position fixed at construction to the adapter's itemClick callback; a null callback
 * makes the click a no-op.
 */
package com.valleto.voicemountain.mine.withdraw

import android.view.View

internal class TypeFilterItemClickListener(private val adapter: WithdrawActivity.TypeFilterAdapter, private val position: Int): View.OnClickListener {

    override fun onClick(v: View?) {
        adapter.itemClick?.invoke(position)
    }
}
