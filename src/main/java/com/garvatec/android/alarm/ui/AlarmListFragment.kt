/*
 * Shows the stored alarms in a list, builds each row from the current cursor row, and opens the
 * alarm editor when a row is tapped or the add item is chosen. onCreate first deletes alarm rows
 * whose geozone_id is not among the user database's zones. onViewCreated then queries all alarms,
 * inserts default alarms once if the table is empty, and attaches the adapter. Both the editor
 * launches use request code 1001, and onActivityResult answers them with a Snackbar. The fragment
 * owns the cursor: it closes the old one before each requery and in onDestroy.
 */
package com.garvatec.android.alarm.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.ResourceCursorAdapter
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.garvatec.android.ClockUtils
import com.garvatec.android.license.R
import com.garvatec.android.poly.UserDatabase
import com.google.android.material.snackbar.Snackbar
import dev.raltelio.alarm.Alarm
import dev.raltelio.alarm.AlarmDatabaseHelper
import dev.raltelio.alarm.AlarmProvider
import dev.raltelio.alarm.AlarmUtils
import name.raltelio.common.BaseApplication
import name.raltelio.common.BitmapUtility
import name.raltelio.common.PrefsWrapper
import name.raltelio.common.Utils
import name.raltelio.common.spacetime.DateTimeUtility
import name.raltelio.common.ui.DigitalClock

/**
 * Displays a list of alarms.
 */
class AlarmListFragment : Fragment(), AdapterView.OnItemClickListener {
    /**
     * Kept from onCreateView so showAlarmSavedMessage has a view to anchor its Snackbar to; while
     * it is null the message is skipped.
     */
    private var rootView: View? = null
    /**
     * Set in onAttach and used by onViewCreated for the empty view and by the adapter for every
     * row; while it is null those inflations produce nothing.
     */
    private var inflater: LayoutInflater? = null

    /**
     * Replaced in onViewCreated, possibly twice when defaults are seeded, and closed in onDestroy;
     * the adapter receives whichever cursor the property holds when it is built.
     */
    private var cursor: Cursor? = null
    private var adapter: AlarmCursorAdapter? = null
    /**
     * Set by the first row tap and cleared only in onResume, so further taps made before the
     * editor covers this screen start no second activity.
     */
    private var itemClicked = false
    /**
     * Geozone handed to new alarms from the add menu item; it is 0 when the fragment has no
     * arguments.
     */
    private var geozoneId: Int = 0

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.setTitle(R.string.app_alarms)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Results from row taps and from the add menu arrive here under the same code; a cancelled
        // result, a missing "alarm" extra or a disabled alarm shows nothing.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            val alarm = data?.getParcelableExtra<Alarm>("alarm")
            if (alarm?.enabled == true) showAlarmSavedMessage(alarm)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        inflater = LayoutInflater.from(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Nullable because Utils.getIntOrNull may return null for an _id value.
        val validZones = ArrayList<Int?>()
        context?.let { context ->
            val dm = UserDatabase.getInstance(context)
            dm.queryAllZones()?.use { geozones ->
                if (geozones.moveToFirst()) {
                    do {
                        validZones.add(Utils.getIntOrNull(geozones, "_id"))
                    } while (geozones.moveToNext())
                }
            }
        }
        // The first delete runs only when no zone has _id 0. It removes geozone 0 rows except
        // those of type 'at', then adds 0 to the list so the second delete keeps the remaining
        // 'at' rows. Example: zones {3, 7} lead to the second delete using "not in (3,7,0)". With
        // no zones at all, the list becomes [0].
        AlarmDatabaseHelper(context).writableDatabase.use { db ->
            if (!validZones.contains(0)) {
                db.execSQL(
                    "delete from alarm " +
                            " where geozone_id = 0 " +
                            " and type != 'at'"
                )
                validZones.add(0)
            }
            db.execSQL(
                "delete from alarm " +
                        "where geozone_id not in (" +
                        TextUtils.join(",", validZones) + ")"
            )
        }
        // Read after the pruning; the value is only used later by handleMenuItem.
        geozoneId = arguments?.getInt("geozone_id", 0) ?: 0
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_alarm_list, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Stored as well as returned so that showAlarmSavedMessage can reach it later.
        rootView = inflater.inflate(R.layout.alarm_list, container, false)
        return rootView
    }

    override fun onDestroy() {
        // Closing here pairs with the open in onViewCreated; the adapter may still refer to this
        // cursor, but the fragment is going away.
        cursor?.close()
        super.onDestroy()
    }

    override fun onItemClick(av: AdapterView<*>?, v: View?, position: Int, id: Long) {
        // Guard reset by onResume; see itemClicked.
        if (itemClicked) return

        itemClicked = true
        startActivityForResult(
            Intent(activity, AlarmConfigActivity::class.java)
                .putExtra("_id", id.toInt()),
            1001
        )
        // Moves the fragment's cursor to the row whose first column equals the clicked id. The
        // loop reads column 0 of the current row before it advances, and it stops at the last row
        // when no row matches.
        cursor?.let { cursor ->
            cursor.moveToFirst()
            while (cursor.getInt(0).toLong() != id) {
                if (!cursor.moveToNext()) break
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val handled = handleMenuItem(item.itemId)
        // handleMenuItem returns null for items it does not know, so only those reach the
        // superclass.
        return handled ?: super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        if (debugConfig.enabled) Log.d("AlarmListFragment", "onResume")
        // Re-arms row taps once the editor has returned.
        itemClicked = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view can be created again for the same fragment, for example on return from the
        // settings back stack, so any earlier cursor is closed before the requery.
        cursor?.close()
        cursor = AlarmUtils.queryAllAlarms(requireContext())
        context?.let { context ->
            cursor.let { cursor ->
                if (cursor?.count == 0) {
                    val prefs = PrefsWrapper(context)
                    // Seeding happens only when the list is empty and the "default_alarms" flag is
                    // unset. The flag is set afterwards, so deleting every alarm later does not
                    // bring the defaults back.
                    if (!prefs.getBoolean("default_alarms", false)) {
                        if (debugConfig.enabled) Log.d("AlarmListFragment", "Insert default alarms")
                        // Falls back to geozone 0 when ClockUtils has no selected id.
                        val geozoneId =
                            ClockUtils.getSelectedId() ?: 0
                        val values = ContentValues(7)
                        values.put("enabled", 0)
                        values.put("alert_type", 1)
                        values.put("type", "at")
                        values.put("hour", 6)
                        values.put("minute", 30)
                        values.put("days_of_week", 31)
                        values.put("geozone_id", geozoneId)
                        values.put(
                            "sound",
                            Settings.System.DEFAULT_ALARM_ALERT_URI.toString()
                        )
                        context.contentResolver
                            ?.insert(AlarmProvider.ALARM_CONTENT_URI, values)
                        // The same ContentValues is reused, so geozone_id and sound carry over.
                        // The second row overwrites type, event_parms, hour, minute and
                        // days_of_week, and it is inserted only when the selected record is
                        // coordinate-only.
                        ClockUtils.getSelectedRecord(context)?.let { record ->
                            if (record.isCoordinateOnly) {
                                values.put("enabled", 0)
                                values.put("alert_type", 1)
                                values.put(
                                    "type",
                                    "sc"
                                )
                                values.put(
                                    "event_parms",
                                    "rise"
                                )
                                values.put("hour", 0)
                                values.put("minute", 0)
                                values.put("days_of_week", 0)
                                context.contentResolver
                                    ?.insert(AlarmProvider.ALARM_CONTENT_URI, values)
                            }
                        }
                        // Refresh cursor to pick up the inserted rows
                        this.cursor?.close()
                        this.cursor = AlarmUtils.queryAllAlarms(context)
                        // Written only after both inserts and the requery.
                        prefs.putValue("default_alarms", true)
                    }
                }
            }
        }
        // Reads the property, not the lambda parameter above, so after seeding the adapter gets
        // the requeried cursor rather than the closed one.
        adapter = AlarmCursorAdapter(cursor)

        view.findViewById<ListView>(android.R.id.list)?.let { listView ->
            listView.adapter = adapter
            listView.isVerticalScrollBarEnabled = true
            listView.onItemClickListener = this

            // The empty layout is added to layout_root and registered as the list's empty view, so
            // the ListView shows it whenever the adapter has no rows.
            val emptyView = inflater?.inflate(R.layout.alarm_list_empty, listView, false)
            view.findViewById<RelativeLayout>(R.id.layout_root)
                .addView(emptyView)
            listView.emptyView = emptyView
        }
    }

    /**
     * Returns true if it was a known menu item, or null if not.
     */
    fun handleMenuItem(itemId: Int): Boolean? {
        // Starts true, and the else branch clears it; a known item therefore yields true and any
        // other item yields null, never false.
        var handled = true
        when (itemId) {
            R.id.menu_add -> {
                val intent = Intent(context, AlarmConfigActivity::class.java)
                    .putExtra("geozone_id", geozoneId)
                startActivityForResult(intent, 1001)
            }

            R.id.menu_settings -> {
                // Reuses the settings fragment already registered under the "AlarmSettings" tag if
                // there is one. Adding the replace to the back stack lets Back return to this
                // list.
                val fragment =
                    parentFragmentManager.findFragmentByTag("AlarmSettings")
                        ?: AlarmSettingsFragment()
                parentFragmentManager.beginTransaction().also {
                    it.replace(R.id.content, fragment, "AlarmSettings")
                    it.addToBackStack(null)
                }.commit()
            }

            else -> handled = false
        }
        return if (handled) true else null
    }

    fun showAlarmSavedMessage(alarm: Alarm) {
        // The text comes from the alarm's nextTriggerTimeMillis; nothing is shown once the view is
        // gone.
        val message = AlarmConfigActivity.describeSaved(activity, alarm.nextTriggerTimeMillis)
        rootView?.let { rootView ->
            Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Built with autoRequery set to true. Every row starts from the alarm_row layout, whose
     * children bindView replaces.
     */
    private inner class AlarmCursorAdapter(cursor: Cursor?) :
        ResourceCursorAdapter(activity, R.layout.alarm_row, cursor, true) {

        @SuppressLint("DefaultLocale", "SetTextI18n")
        override fun bindView(view: View, context: Context, cursor: Cursor) {
            // A fresh Alarm is read from the cursor row on each bind; nothing is cached between
            // rows.
            val b = Alarm(null).apply {
                readFromCursor(context, cursor)
            }
            if (debugConfig.enabled) Log.v("AlarmListFragment", "bindView $b")
            (view as ViewGroup).run {
                // Recycled rows may hold the other child layout, so the child is cleared and
                // inflated again: 'at' alarms use the specific layout and all other types use the
                // event layout. Lookups below may then return null for views that the chosen
                // layout lacks, and the safe calls skip them.
                removeAllViews()
                addView(
                    if (b.type == "at") {
                        inflater?.inflate(R.layout.alarm_row_specific, this, false)
                    } else {
                        inflater?.inflate(R.layout.alarm_row_event, this, false)
                    }
                )
            }
            view.findViewById<TextView>(R.id.label)?.let { labelTv ->
                if (TextUtils.isEmpty(b.label)) labelTv.setVisibility(View.GONE)
                else {
                    labelTv.setVisibility(View.VISIBLE)
                    labelTv.text = b.label
                }
            }
            // A null result means the alarm has no upcoming occurrence. The row's tag then holds
            // null; otherwise it holds the next trigger time in milliseconds.
            val next = b.calculate()
            val nowAsLong =
                next?.instant?.millis
            view.tag = nowAsLong
            val clock: DigitalClock? = view.findViewById(R.id.digital_clock)
            val nextTv = view.findViewById<TextView>(R.id.next)
            // A disabled 'at' alarm still shows its time, but a disabled event alarm hides it. The
            // "next" label appears only for types other than 'at'.
            if (next == null || (!b.enabled && b.type != "at")) {
                clock?.visibility = View.INVISIBLE
                nextTv?.visibility = View.GONE
            } else {
                clock?.setTime(next.instant.toLocalTime())
                clock?.visibility = View.VISIBLE
                if (b.type != "at") {
                    nextTv?.visibility = View.VISIBLE
                    nextTv?.text = getString(
                        R.string.colon,
                        Utils.capitalize(getString(R.string.next)), ""
                    )
                }
            }
            val eventTv = view.findViewById<TextView>(R.id.event)
            if (eventTv != null) {
                if (b.type == "at") {
                    eventTv.visibility = View.GONE
                } else {
                    eventTv.visibility = View.VISIBLE
                    eventTv.setTextColor(
                        BitmapUtility.getThemeColor(
                            context,
                            android.R.attr.textColorSecondary
                        )
                    )
                    // Types containing "s" get one symbol prefix; otherwise types containing "m"
                    // get another. The "s" test runs first, so a type holding both letters gets
                    // the first prefix.
                    val prefix = if (b.type.contains("s")) "\u2600 "
                    else if (b.type.contains("m"))
                        "\uD83C\uDF19 "
                    else ""
                    // Wide layouts, per the is_wide resource, abbreviate only the minutes; other
                    // layouts use ABBREV_ALL.
                    eventTv.text = StringBuilder(prefix).append(
                        AlarmUtils.describeCountdown(
                            context.resources, b,
                            if (context.resources.getBoolean(R.bool.is_wide))
                                DateTimeUtility.AbbreviationType.ABBREV_MINUTES
                            else DateTimeUtility.AbbreviationType.ABBREV_ALL,
                            false
                        )
                    ).toString()
                }
            }
            val zoneTv = view.findViewById<TextView?>(R.id.zone)
            // This is the same next-trigger value as nowAsLong, so null again means no upcoming
            // occurrence.
            val hasLatLongZone =
                next?.instant?.millis
            if (hasLatLongZone == null) {
                // Nothing to calculate with
                view.findViewById<CompoundButton?>(R.id.alarm_enabled)?.let { enabledSwitch ->
                    enabledSwitch.setChecked(false)
                    // The switch is shown unchecked and cannot be toggled, and the zone text
                    // reports that there is no location.
                    enabledSwitch.setEnabled(false)
                    enabledSwitch.setClickable(false)
                }
                eventTv?.setTextColor(
                    BitmapUtility.getThemeColor(
                        context,
                        android.R.attr.textColorSecondary
                    )
                )
                zoneTv!!.text = getString(R.string.no_location)
                zoneTv.setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.no_location,
                        null
                    )
                )
                zoneTv.visibility = View.VISIBLE
            } else {
                // Enabled alarms use the primary text colour for the event and clock; disabled
                // ones use the secondary colour.
                val color: Int = if (b.enabled) {
                    BitmapUtility.getThemeColor(context, android.R.attr.textColorPrimary)
                } else {
                    BitmapUtility.getThemeColor(context, android.R.attr.textColorSecondary)
                }
                eventTv?.setTextColor(color)
                clock?.setTextColor(color)
                view.findViewById<CompoundButton?>(R.id.alarm_enabled)?.let { enabledSwitch ->
                    enabledSwitch.setClickable(true)
                    enabledSwitch.setChecked(b.enabled)
                    // The switch is freshly inflated on each bind, and the listener is attached
                    // after setChecked, so binding itself never triggers setAlarmEnabled. Turning
                    // the switch on shows a message built from the alarm as it was read from the
                    // cursor.
                    enabledSwitch.setOnCheckedChangeListener { _, checked ->
                        AlarmUtils.setAlarmEnabled(
                            requireActivity(), b.alarmId, checked
                        )
                        if (checked)
                            showAlarmSavedMessage(b)
                    }
                }
                // Without a visible clock, show "Local" or "In {geozone's short name}"
                if (clock == null || clock.visibility != View.VISIBLE) {
                    // A null geozone or one marked as the current location reads "Local". Any
                    // other zone is named by its short name at the next trigger time.
                    view.findViewById<TextView>(R.id.zone_disabled)?.let { tv ->
                        tv.visibility = View.VISIBLE
                        val currentZone = b.geozone
                        tv.text =
                            if (currentZone == null || currentZone.isCurrentLocation)
                                context.getString(R.string.local)
                            else
                                context.getString(
                                    R.string.in_name,
                                    currentZone.getShortName(context, hasLatLongZone)
                                )
                    }
                } else {
                    // OK, we have location data and the clock is showing
                    zoneTv!!.text = AlarmUtils.formatAlarmTime(
                        context, b.type, b.geozone,
                        hasLatLongZone, true
                    )
                    // Secondary colour regardless of the enabled state, unlike the event text and
                    // the clock.
                    zoneTv.setTextColor(
                        BitmapUtility.getThemeColor(
                            context,
                            android.R.attr.textColorSecondary
                        )
                    )
                    zoneTv.visibility = View.VISIBLE
                    // Hides the alternative zone label that the branch above uses when no clock is
                    // visible.
                    view.findViewById<TextView?>(R.id.zone_disabled)?.visibility = View.GONE
                }
            }
            // Weekdays
            var daysTitle: CharSequence = b.daysOfWeek.getDescription(activity, false)
            // The days text is hidden when the description is empty or there is no next
            // occurrence. For types other than 'at' it is prefixed with the repeat label through
            // the colon format string.
            val daysTv: TextView? = view.findViewById(R.id.days_of_week)
            if (daysTv == null) {
            } else if (daysTitle.isEmpty() ||
                next?.instant?.millis == null
            ) {
                daysTv.visibility = View.GONE
            } else {
                daysTv.visibility = View.VISIBLE
                if (b.type != "at") {
                    daysTitle = getString(
                        R.string.colon, getString(R.string.alarm_repeat), daysTitle
                    )
                }
                daysTv.text = daysTitle
            }
        }
    }

    companion object {
        /**
         * Shared by all instances; it gates every debug and verbose Log call in this file.
         */
        private val debugConfig = BaseApplication.loggingConfig
    }
}
