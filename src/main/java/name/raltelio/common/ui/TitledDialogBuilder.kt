/*
 * Builds an AlertDialog whose title area is a custom inflated layout showing the title, a subtitle
 * taken from the message, and the image buttons held in the buttons list. setTitle and
 * setTitleText only store the title. create() then builds the layout, installs it through
 * setCustomTitle, and hands off to the standard create. When the stored title is null or empty, no
 * custom title is installed.
 */
package name.raltelio.common.ui

import android.content.Context
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class TitledDialogBuilder : AlertDialog.Builder {
    constructor(context: ContextThemeWrapper) : super(context)
    /**
     * The theme is applied by wrapping the context, so the inflated title layout picks up that
     * theme.
     */
    constructor(context: Context?, themeResId: Int) : super(ContextThemeWrapper(context, themeResId))

    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var buttons: MutableList<ImageButton> = ArrayList<ImageButton>()

    public override fun create(): AlertDialog {
        if (!TextUtils.isEmpty(title)) {
            val inflater = LayoutInflater.from(context)
            val dialogLayout = inflater.inflate(R.layout.dialog_title, null)
            dialogLayout.findViewById<TextView>(R.id.title_text).text = title
            val subtitle = dialogLayout.findViewById<TextView>(R.id.subtitle_text)
            // An empty or null message sets the subtitle to GONE, so it takes no space and the
            // title keeps its centered rule.
            if (TextUtils.isEmpty(message)) {
                subtitle.visibility = View.GONE
            } else {
                subtitle.visibility = View.VISIBLE
                subtitle.text = message
                // With a subtitle present, the title no longer sits vertically centered
                val titleParams = dialogLayout.findViewById<TextView>(R.id.title_text).layoutParams as? RelativeLayout.LayoutParams
                titleParams?.removeRule(RelativeLayout.CENTER_VERTICAL)
            }
            // Buttons are added to the container in list order.
            buttons.forEach {
                dialogLayout.findViewById<ViewGroup>(R.id.button_container).addView(it)
            }
            setCustomTitle(dialogLayout)
        }
        return super.create()
    }

    /**
     * Routing to setTitleText keeps the title for create() instead of passing it to the base
     * builder. The return value is this same builder.
     */
    public override fun setTitle(title: CharSequence?): AlertDialog.Builder {
        return setTitleText(title)
    }

    fun setTitleText(title: CharSequence?): TitledDialogBuilder {
        this.title = title
        return this
    }
}
