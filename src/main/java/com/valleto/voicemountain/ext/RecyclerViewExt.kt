/*
 * Lets an adapter build a ViewHolder from a layout id in one call.
 */
package com.valleto.voicemountain.ext

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

fun RecyclerView.Adapter<RecyclerView.ViewHolder>.inflate(vp: ViewGroup, res: Int): RecyclerView.ViewHolder {
    // Passing false keeps the view detached, because RecyclerView attaches it itself.
    return object: RecyclerView.ViewHolder(LayoutInflater.from(vp.context).inflate(res,vp,false)){}
}
