/*
 * Inflates a pair of ZoomButtons labelled minus and plus and reports their clicks to zoomListener
 * as onZoom(false) or onZoom(true). The buttons are stacked vertically on a display wider than it
 * is tall, and placed side by side otherwise. Each click, and each change to VISIBLE, restarts a
 * dismiss timer that fades the control out after the system zoom-controls timeout. The timer is a
 * coroutine job that is cancelled when it restarts, when autoDismiss is turned off and when the
 * view is detached.
 */
package name.raltelio.common.ui

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AlphaAnimation
import android.widget.RelativeLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.raltelio.common.VersionedDisplay

/**
 * A zoom control widget that displays "+" and "-" buttons. While auto-dismiss
 * is on, the controls fade out after the zoom controls timeout.
 */
class ZoomControl @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyle: Int = 0
) : RelativeLayout(
    context, attrs, defStyle
) {
    private lateinit var zoomInButton: ZoomButton
    private lateinit var zoomOutButton: ZoomButton
    /**
     * Holds at most one pending hide at a time.
     */
    private var dismissJob: Job? = null
    /**
     * Turning this on does not start a timer; the next click or show does.
     */
    var autoDismiss: Boolean = true
        set(autoDismiss) {
            field = autoDismiss

            if (!autoDismiss) {
                dismissJob?.cancel()
            }
        }
    var zoomListener: ZoomListener? = null
    /**
     * The getter reads only the zoom-in button, while the setter writes both buttons.
     */
    var zoomSpeed: Long
        get() = zoomInButton.zoomSpeed
        set(zoomSpeed) {
            zoomInButton.zoomSpeed = zoomSpeed
            zoomOutButton.zoomSpeed = zoomSpeed
        }

    init {
        val sdkint = Build.VERSION.SDK_INT

        LayoutInflater.from(context).inflate(R.layout.zoom_control, this, true)
        // The cast fails at inflation if the layout's view is not a ZoomButton.
        zoomOutButton = findViewById<View?>(R.id.zoom_out) as ZoomButton
        // An en dash is used as the minus label.
        zoomOutButton.text = "\u2013"
        zoomOutButton.setOnClickListener {
            dismissControlsDelayed()
            zoomListener?.onZoom(false)
        }
        zoomInButton = findViewById<View?>(R.id.zoom_in) as ZoomButton
        zoomInButton.text = "+"
        zoomInButton.setOnClickListener {
            dismissControlsDelayed()
            zoomListener?.onZoom(true)
        }

        /*
         * On a display wider than it is tall, stack the zoom-in button above
         * zoom-out at the start edge; otherwise put them side by side at the bottom.
         */
        val dm = VersionedDisplay.getInstance(context)

        // For example, a 1920 by 1080 display takes this branch and stacks zoom-in above zoom-out.
        if (dm.getWidth() > dm.getHeight()) {
            (zoomInButton.layoutParams as RelativeLayout.LayoutParams).apply {
                // Start and end rules exist only from API 17; older versions fall back to left and
                // right.
                if (sdkint >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    addRule(ALIGN_PARENT_START)
                } else {
                    addRule(ALIGN_PARENT_LEFT)
                }
                addRule(ABOVE, R.id.zoom_out)
            }
        } else {
            (zoomInButton.layoutParams as RelativeLayout.LayoutParams).apply {
                addRule(ALIGN_PARENT_BOTTOM)
                if (sdkint >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    addRule(END_OF, R.id.zoom_out)
                } else {
                    addRule(RIGHT_OF, R.id.zoom_out)
                }
            }
        }
    }

    private fun dismissControlsDelayed() {
        if (autoDismiss) {
            dismissJob?.cancel()
            // A new scope is created for each timer and the delay runs on the Default dispatcher.
            // hideControls is switched to Main because view changes must happen on the UI thread.
            dismissJob = CoroutineScope(Dispatchers.Default).launch {
                delay(zoomControlsTimeout)
                withContext(Dispatchers.Main) { hideControls() }
            }
        }
    }

    override fun onDetachedFromWindow() {
        dismissJob?.cancel()
        super.onDetachedFromWindow()
    }

    private fun setVisibilityAnimated(v: Int, fromProgress: Float, toProgress: Float) {
        // Does nothing when the visibility already matches, so a running fade is not restarted.
        if (visibility != v) {
            // This calls the setVisibility override, so showing the control also restarts the
            // dismiss timer.
            visibility = v
            requestLayout()
            // A hide fades alpha from 1 to 0 over 500 ms, and a show fades it from 0 to 1.
            AlphaAnimation(fromProgress, toProgress).run {
                duration = 500
                startAnimation(this)
            }
        }
    }


    /**
     * Any switch to VISIBLE, whether from outside or from showControls, schedules an automatic
     * hide when autoDismiss is on.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)

        if (View.VISIBLE == visibility) {
            dismissControlsDelayed()
        }
    }

    fun setForegroundColor(color: Int) {
        zoomInButton.setTextColor(color)
        zoomOutButton.setTextColor(color)
    }

    fun setZoomInEnabled(enabled: Boolean) {
        zoomInButton.setEnabled(enabled)
    }

    fun setZoomOutEnabled(enabled: Boolean) {
        zoomOutButton.setEnabled(enabled)
    }

    fun hideControls() {
        if (visibility == View.VISIBLE) {
            // Acts only when the control is VISIBLE; an INVISIBLE control is left as it is.
            setVisibilityAnimated(View.GONE, 1.0f, 0.0f)
        }
    }

    fun showControls() {
        // Shows the control from either GONE or INVISIBLE.
        if (visibility != View.VISIBLE) {
            setVisibilityAnimated(View.VISIBLE, 0.0f, 1.0f)
        }
    }

    companion object {
        /**
         * Read once and shared by every instance.
         */
        private val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
    }
}
