package ca.ls3.softphone.core

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Routes uncaught coroutine exceptions to [report] instead of letting them
 * go unhandled.
 */
object BackgroundFailure {
    /** Where failures are delivered. Defaults to losing them quietly. */
    var report: (where: String, error: Throwable) -> Unit = { _, _ -> }

    /** A coroutine exception handler that hands failures to [report], tagged with [where]. */
    fun handler(where: String): CoroutineExceptionHandler =
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            // The current value of report is read when each failure arrives, so assigning it later
            // also reaches handlers made earlier. Anything report throws is dropped.
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                // The handler itself must never be the thing that throws.
                runCatching { report(where, exception) }
            }
        }
}
