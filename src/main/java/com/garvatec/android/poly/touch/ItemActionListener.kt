package com.garvatec.android.poly.touch

import androidx.recyclerview.widget.RecyclerView

/** Hears when a list row is picked up (to drag it) and when it is let go. */
interface ItemActionListener {
    fun onItemActivated(viewHolder: RecyclerView.ViewHolder?)
    fun onItemDeactivated(viewHolder: RecyclerView.ViewHolder?)
}
