/*
 * Runs the given suspending block on the app's IO dispatcher and returns its untyped result.
 */
package app.chan.client.chart.model

import app.chan.client.AppDispatchers
import kotlinx.coroutines.withContext

internal class ContextSwitchCoroutine(
    private val block: suspend () -> Any?,
) {
    suspend operator fun invoke(): Any? {
        return withContext(AppDispatchers.ioDispatcher) {
            block()
        }
    }
}
