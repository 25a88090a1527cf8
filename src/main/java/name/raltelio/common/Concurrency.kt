package name.raltelio.common

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** Where file and network work runs: off the main thread, on the I/O dispatcher. */
object Concurrency {
    @JvmStatic
    fun backgroundContext(): CoroutineContext = Dispatchers.IO

    @JvmStatic
    fun backgroundScope(): CoroutineScope = CoroutineScope(backgroundContext())
}
