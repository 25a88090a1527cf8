package com.garvatec.android.poly.touch

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.garvatec.android.poly.LocationMgmtAdapter

/**
 * Drags rows of the places list up and down. The adapter starts a drag (long press), and the
 * release goes to its ItemActionListener.
 */
class ItemTouchCallback(private val adapter: LocationMgmtAdapter?) : ItemTouchHelper.Callback() {
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun isLongPressDragEnabled(): Boolean = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter?.moveItem(viewHolder.adapterPosition, target.adapterPosition)
        return adapter != null
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        adapter?.listener?.onItemDeactivated(viewHolder)
    }
}
