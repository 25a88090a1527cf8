/*
 * Shows a toolbar in place of the usual preference row, titled after the PreferenceScreen that
 * shares this preference's key, with a back icon that passes the toolbar and screen to
 * NavigationClickListener.
 */
package name.raltelio.common.compat9

import android.annotation.SuppressLint
import android.content.Context
import android.preference.Preference
import android.preference.PreferenceScreen
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar

/**
 * Preference that creates a Toolbar for use with a nested PreferenceScreen.
 */
class ToolbarPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    /**
     * The super call is skipped because the default row layout is replaced entirely by the
     * inflated toolbar.
     */
    @SuppressLint("MissingSuperCall")
    override fun onCreateView(parent: ViewGroup): View {
        parent.setPadding(0, 0, 0, 0)
        val layout = LayoutInflater.from(context).inflate(R.layout.preference_toolbar, parent, false)
        val toolbar = layout.findViewById<Toolbar>(R.id.toolbar)
        // If no PreferenceScreen has this key, screen is null and the toolbar gets no title.
        val screen = preferenceManager.findPreference(key) as PreferenceScreen?
        toolbar.title = screen?.title
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp)
        toolbar.setNavigationOnClickListener(NavigationClickListener(toolbar, screen))
        return layout
    }
}
