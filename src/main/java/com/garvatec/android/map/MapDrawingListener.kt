/*
 * Base class for the callbacks of a map drawing job. The drawing code reports progress and
 * completion through it, and it posts each report to main-thread hooks that subclasses implement.
 * The names set counts active users and calls onIdle when the last one leaves. release marks the
 * listener released, may flag it cancelled and frees the semaphore. A cancelled listener makes the
 * next reportProgress throw MapException.
 */
package com.garvatec.android.map

import android.util.Log
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import name.raltelio.common.BitmapUtility
import name.raltelio.common.spacetime.MapUtility

abstract class MapDrawingListener {
    var stopRequested = false
    var drawingSemaphore: Semaphore? = null
    var released = false
    var complete = false
    var progress = MapGraphics.DrawResult()
    var drawing = false
    var cancelled = false
    val names = HashSet<CharSequence>()

    fun addName(name: CharSequence) {
        names.add(name)
    }

    open fun removeName(name: CharSequence) {
        names.remove(name)
        // onIdle fires only when this call leaves the set empty. Removing a name that is not
        // present from an empty set fires it again.
        if (names.isEmpty()) {
            onIdle()
        }
    }

    @Throws(MapUtility.MapException::class)
    fun reportProgress(messageResourceID: Int, jobPriority: Int) {
        // A zero priority returns before anything else, which also keeps progresses[0] from
        // indexing an empty array.
        if (jobPriority == 0) return
        if (MapDefaults.getDefaults().enabled) {
            Log.v("MapDrawing", "client.showProgress, messageID = $messageResourceID")
        }
        // The array length equals jobPriority, and only slot 0 is filled. showProgress adds that
        // length to progress.priority; for example, priority 3 adds 3.
        val progresses = arrayOfNulls<Int>(jobPriority)
        progresses[0] = messageResourceID
        // Cancellation is checked only after the array is built and before any progress is shown.
        if (cancelled) {
            if (MapDefaults.getDefaults().enabled) Log.i("MapDrawing", "drawingTask cancelled")
            throw MapUtility.MapException("MapDrawing", "drawMap cancelled")
        }
        showProgress(progresses)
    }

    fun showProgress(messageIds: Array<Int?>) {
        progress.priority += messageIds.size
        progress.statusCode = messageIds[0] ?: 0
        CoroutineScope(Dispatchers.Main).launch { onProgressUpdated() }
    }

    open fun release(cancelled: Boolean) {
        if (MapDefaults.getDefaults().enabled) Log.i("MapDrawing", "Releasing map listener")
        released = true
        if (cancelled) this.cancelled = true
        drawingSemaphore?.release()
    }

    open fun complete() {
        // A released listener has its bitmap recycled before onCompleted runs, so hooks must not
        // draw the bitmap in that case.
        if (released) progress.bitmap = BitmapUtility.recycle(progress.bitmap)
        CoroutineScope(Dispatchers.Main).launch { onCompleted() }
    }

    abstract fun onProgressUpdated()

    abstract fun onCompleted()

    abstract fun onIdle()

}
