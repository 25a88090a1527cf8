/*
 * Sets up a dialog-styled screen with the toolbar as its action bar, hides the negative button and
 * turns the footer into a single close button. The footer tap and the toolbar's up arrow both go
 * through finishOrPop, so they close an open fragment before closing the screen.
 */
package name.raltelio.common.ui

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import name.raltelio.common.BaseApplication

/**
 * A base activity for dialog-styled screens: sets up the toolbar and a footer
 * button that pops the back stack or finishes the activity.
 */
open class AdaptiveDialogActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; subclasses must not read it before calling super.onCreate.
     */
    protected lateinit var toolbar: Toolbar


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (debugFlags.enabled) {
            Log.d("AdaptiveDialogActivity", "onCreate")
        }

        setContentView(R.layout.activity_adaptive_dialog)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // On devices where BaseApplication.isArcDevice is true, no up arrow is shown.
        if (!BaseApplication.isArcDevice) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // The nullable lookups mean a layout without one of these views skips that step instead of
        // crashing.
        findViewById<View?>(R.id.negative_button)?.visibility = View.GONE

        findViewById<View?>(R.id.footer_frame)?.setOnClickListener {
            finishOrPop()
        }

        findViewById<TextView?>(R.id.footer_title)
            ?.setText(R.string.close)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow is handled here, but super is still called and its result is returned.
        if (item.itemId == android.R.id.home) {
            finishOrPop()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun finishOrPop() {
        val fm = supportFragmentManager
        // With one back-stack entry the top fragment is popped and the activity stays open; with
        // zero entries the activity finishes.
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
        } else {
            finish()
        }
    }

    companion object{
        private val debugFlags: BaseApplication.LoggingConfig = BaseApplication.loggingConfig

    }
}
