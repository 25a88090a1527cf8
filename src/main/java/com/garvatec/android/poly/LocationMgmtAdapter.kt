package com.garvatec.android.poly

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvatec.android.ClockUtils
import com.garvatec.android.license.R
import com.garvatec.android.poly.touch.ItemActionListener
import dev.raltelio.chrono.SavedPlace

/**
 * The saved places in their display order, one row each. A tap chooses the place and closes the
 * screen; a long press picks a row up to drag it.
 */
class LocationMgmtAdapter(private val activity: Activity, val listener: ItemActionListener) :
    RecyclerView.Adapter<LocationMgmtAdapter.Holder>() {
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private val places = ArrayList<SavedPlace>()

    /** Reads the saved places again. */
    fun reload() {
        places.clear()
        UserDatabase.getInstance(activity).queryAllZones().use { while (it.moveToNext()) places.add(UserDatabase.createZone(activity, it)) }
        notifyDataSetChanged()
    }

    /** The row of the place with that id, or -1. */
    fun positionOf(placeId: Int?): Int = places.indexOfFirst { it.placeId == placeId }

    /** Moves a row while it is dragged. */
    fun moveItem(from: Int, to: Int) {
        places.add(to, places.removeAt(from))
        notifyItemMoved(from, to)
    }

    /** Saves the order shown: the places take the display-order values in that order. */
    fun saveOrder() {
        val orders = places.map { it.displayOrder }.sorted()
        places.forEachIndexed { i, place ->
            if (place.displayOrder != orders[i]) {
                place.displayOrder = orders[i]
                place.isValidFor(activity)
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) = reload()

    override fun getItemCount(): Int = places.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity).inflate(R.layout.simple_list_item, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val place = places[position]
        holder.text.text = place.getLabelOrDescription(activity, System.currentTimeMillis())
        holder.itemView.tag = place
        holder.itemView.setOnClickListener { ClockUtils.setSelectedId(activity, place.placeId); activity.finish() }
        holder.itemView.setOnLongClickListener { listener.onItemActivated(holder); true }
    }
}
