/*
 * List screen of saved places that supports drag reordering and reacts to clock changes.
 * onViewCreated wires the adapter, an observer that toggles the empty view and scrolls to the
 * selected place, the RecyclerView and an ItemTouchHelper. The touch callbacks start drags and
 * save the new order. Between onStart and onStop the fragment is registered with its
 * TimeChangeBus, and clock change or delete broadcasts reload the list while keeping focus on the
 * previously focused place.
 */
package com.garvatec.android.poly

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvatec.android.ClockUtils
import com.garvatec.android.license.R
import com.garvatec.android.poly.touch.ItemActionListener
import com.garvatec.android.poly.touch.ItemTouchCallback
import dev.raltelio.chrono.SavedPlace
import name.raltelio.common.BaseApplication
import name.raltelio.common.spacetime.TimeChangeReceiver

class LocationMgmtFragment : Fragment(), TimeChangeReceiver.TimeChangeListener, ItemActionListener {
    companion object {
        private val logConfig = BaseApplication.loggingConfig
    }

    private var emptyView: View? = null

    private val timeChangeBus = TimeChangeBus(this, 2)

    var adapter: LocationMgmtAdapter? = null
        private set

    var recyclerView: RecyclerView? = null
        private set

    private var itemTouchHelper: ItemTouchHelper? = null

    override fun onItemActivated(viewHolder: RecyclerView.ViewHolder?) {
        viewHolder?.let {
            // Dragging goes through the helper created in onViewCreated; before then it is null
            // and the drag does not start.
            itemTouchHelper?.startDrag(it)
            it.itemView.isActivated = true
        }
    }

    override fun onItemDeactivated(viewHolder: RecyclerView.ViewHolder?) {
        viewHolder?.let { it.itemView.isActivated = false }

        // The fragment is off the bus while the new order is saved, so changes sent during the
        // save are not handled by onTimeChanged2; afterwards it listens again.
        timeChangeBus.unregister(context)
        adapter?.saveOrder()
        timeChangeBus.register(context)
    }

    override fun onTimeChanged2(action: String, extras: Bundle) {
        if (logConfig.enabled) Log.d("LocationMgmtFragment", "onTimeChanged, action = $action")
        when (action) {
            "app.terratime.action.CLOCK_CHANGED",
            "app.terratime.action.CLOCK_DELETED" -> {
                // Each row's tag is read as its SavedPlace and captured before the reload, so
                // focus can be moved back to that place at its new position.
                val tag = recyclerView?.focusedChild?.tag
                val selectedPlace = tag as? SavedPlace
                adapter?.reload() // data set has changed
                val newPosition = adapter?.positionOf(selectedPlace?.placeId)
                // findViewByPosition returns null for a row that is not laid out, and in that case
                // focus is not moved.
                newPosition?.let { recyclerView?.layoutManager?.findViewByPosition(it.toInt())?.requestFocus() }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // No container means no view; onViewCreated then does not run and adapter stays null.
        return if (container == null) null else inflater.inflate(R.layout.location_mgmt_list, container, false)
    }

    override fun onStart() {
        super.onStart()

        if (logConfig.enabled) Log.d("LocationMgmtFragment", "onStart")
        timeChangeBus.register(context)
    }

    override fun onStop() {
        super.onStop()

        if (logConfig.enabled) Log.d("LocationMgmtFragment", "onStop")
        timeChangeBus.unregister(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set the adapter
        activity?.let { act ->
            emptyView = view.findViewById(R.id.empty_view)

            adapter = LocationMgmtAdapter(act, this)

            adapter?.let {
                it.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                    override fun onChanged() {
                        updateEmptyView()

                        // The options menu is rebuilt after every full data change.
                        activity?.invalidateOptionsMenu()

                        if ((adapter?.itemCount ?: 0) == 0) return
                        // -1 stands for not found. scrollToPosition is called only with a
                        // position inside the list.
                        val selPos = adapter?.positionOf(ClockUtils.getSelectedId())?.toInt() ?: -1
                        // For example, with 4 items and the selected place at position 2, the list
                        // scrolls to row 2.
                        if (selPos >= 0) {
                            if (selPos < (adapter?.itemCount ?: 0)) {
                                recyclerView?.scrollToPosition(selPos)
                            }
                        }
                    }

                    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                        updateEmptyView()
                    }

                    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                        updateEmptyView()
                    }

                    // The empty view is shown only when the adapter reports zero items.
                    private fun updateEmptyView() { emptyView?.let { it.visibility = if (adapter?.itemCount == 0) View.VISIBLE else View.GONE } }
                })
            }

            recyclerView = (view.findViewById<RecyclerView>(android.R.id.list)).also {
                it.setHasFixedSize(true)
                it.adapter = adapter

                it.layoutManager = LinearLayoutManager(act)
            }

            // The touch callback is built on the same adapter the list shows, so drags act on its
            // items.
            itemTouchHelper = ItemTouchHelper(ItemTouchCallback(adapter)).also { it.attachToRecyclerView(recyclerView) }
        }
    }
}
