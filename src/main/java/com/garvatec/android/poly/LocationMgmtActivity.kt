/*
 * Hosts the saved-places list fragment as the whole content view and adds one menu item, which
 * opens EditClockDialog to add a place.
 */
package com.garvatec.android.poly

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.garvatec.android.license.R

/** The saved-places list (LocationMgmtFragment); its menu adds a place. */
class LocationMgmtActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start, so after recreation the restored fragment and its state are kept
        // rather than replaced.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, LocationMgmtFragment()).commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.menu_add, Menu.NONE, R.string.add_time_zone)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.menu_add) return super.onOptionsItemSelected(item)
        startActivity(Intent(this, EditClockDialog::class.java))
        return true
    }

    /** Public: LocationDialogFragment calls it when its dialog closes. */
    public override fun onResume() {
        // Only calls through; the override exists to make the method public.
        super.onResume()
    }
}
