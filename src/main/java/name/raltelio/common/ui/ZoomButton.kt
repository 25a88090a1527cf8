/*
 * Implements a button that keeps clicking while held. A long press sets longPressing and posts
 * repeatRunnable on the main looper; the runnable calls the stored click listener and reposts
 * itself every zoomSpeed milliseconds. A touch up or cancel, a key up, or disabling the button
 * stops the loop at its next run. setOnClickListener keeps its own copy of the listener because
 * the runnable needs to call it directly.
 */
package name.raltelio.common.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatButton

/**
 * A button that keeps firing its click listener while it is long-pressed.
 */
internal class ZoomButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatButton(
    context, attrs, if (defStyle == 0) R.attr.zoomButtonStyle else defStyle
), View.OnLongClickListener {
    private var clickListener: View.OnClickListener? = null
    private val handler: Handler = Handler(Looper.getMainLooper())

    /** Interval in milliseconds between repeated clicks while long-pressed. */
    internal var zoomSpeed: Long = 250

    private var longPressing = false
    private val repeatRunnable: Runnable = object : Runnable {
        override fun run() {
            // With the default of 250 ms, a held button fires about four clicks per second.
            if (longPressing && isEnabled) {
                clickListener?.onClick(this@ZoomButton)
                handler.postDelayed(this, zoomSpeed)
            }
        }
    }


    init {
        setOnLongClickListener(this)
        gravity = Gravity.CENTER
    }

    /**
     * Clears focus before letting the unhandled move continue.
     */
    override fun dispatchUnhandledMove(focused: View, direction: Int): Boolean {
        clearFocus()
        return super.dispatchUnhandledMove(focused, direction)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        longPressing = false
        return super.onKeyUp(keyCode, event)
    }

    override fun onLongClick(v: View): Boolean {
        longPressing = true
        handler.post(repeatRunnable)
        // Returning true consumes the long click, so the normal click is not delivered again on
        // release.
        return true
    }

    /**
     * Keeps the width equal to the height, making the button square; super is not called.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (h != oldh) {
            setWidth(h)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (MotionEvent.ACTION_CANCEL == event.action || MotionEvent.ACTION_UP == event.action) {
            longPressing = false
        }

        return super.onTouchEvent(event)
    }

    override fun setEnabled(enabled: Boolean) {
        if (!enabled) {
            // Clears the pressed state so a disabled button does not stay drawn as pressed.
            isPressed = false
        }

        super.setEnabled(enabled)
    }

    override fun setOnClickListener(l: View.OnClickListener?) {
        super.setOnClickListener(l)
        clickListener = l
    }
}
