/*
 * Broadcast receiver that listens for clock and time zone changes, chosen by bit flags at
 * construction, and passes each matching action to an optional listener. Callers pair register and
 * unregister against a context. Both accept a null context, register swallows registration
 * failures, and unregister ignores being called when not registered.
 */
package name.raltelio.common.spacetime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import name.raltelio.common.BaseApplication

open class TimeChangeReceiver(
  private val listener: TimeChangeListener?,
  private val filterFlags: Int
) : BroadcastReceiver() {

  /**
   * Filled once in init from filterFlags: flags 0 leave it empty, and flags 3 add all three
   * actions.
   */
  private val intentFilter: IntentFilter = IntentFilter()

  init {
    // bit 1: time set and tick, bit 2: time zone changes
    if (filterFlags and 1 > 0) {
      intentFilter.addAction(Intent.ACTION_TIME_CHANGED)
      intentFilter.addAction(Intent.ACTION_TIME_TICK)
    }
    if (filterFlags and 2 > 0) intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
  }

  fun getIntentFilter() = intentFilter

  /**
   * Lets subclasses see which action groups were requested.
   */
  protected fun getFilterFlags() = filterFlags

  fun getListener() = listener

  /**
   * Registers this receiver for the actions in its filter.
   *
   * @param context Context
   */
  open fun register(context: Context?) {
    if (debugConfig.enabled) Log.d(TAG, "onStart")
    // With no actions there is nothing to receive, so registration is skipped.
    if (intentFilter.actionsIterator().hasNext() && context != null) {
      try {
        context.registerReceiver(this, intentFilter)
      } catch (e: Exception) {
        // registration failures are ignored
      }
    }
  }

  /**
   * Unregisters this receiver.
   *
   * @param context Context
   */
  open fun unregister(context: Context?) {
    if (debugConfig.enabled) Log.d(TAG, "onStop")
    if (context != null)
      try {
        context.unregisterReceiver(this)
      } catch (ignored: IllegalArgumentException) {
      } // not registered
  }

  override fun onReceive(context: Context, intent: Intent) {
    if (debugConfig.enabled) Log.d(TAG, "onReceive " + intent.action)
    val action = intent.action
    if (Intent.ACTION_TIME_CHANGED == action
      || Intent.ACTION_TIME_TICK == action
      || Intent.ACTION_TIMEZONE_CHANGED == action) {
      // action is non-null here because it equalled one of the constants; extras are left at the
      // empty default.
      listener?.onTimeChanged2(action!!)
    }
  }

  interface TimeChangeListener {
    /**
     * extras defaults to Bundle.EMPTY, so the receiver's calls never pass null.
     */
    fun onTimeChanged2(action: String, extras: Bundle = Bundle.EMPTY)
  }

  companion object {
    private val TAG = "TimeChangeReceiver"
    private val debugConfig = BaseApplication.loggingConfig
  }
}
