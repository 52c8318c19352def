/*
 * Passes the position fixed at construction to the adapter's selectOption callback; a null
 * callback ignores the click.
 */
package com.valleto.voicemountain.mine.withdraw

import android.view.View

internal class WithdrawWorkItemClickListener(private val adapter: WithdrawActivity.WithdrawWorkAdapter, private val position: Int): View.OnClickListener {

    override fun onClick(v: View?) {
        adapter.selectOption?.invoke(position)
    }
}
