/*
 * Clears a shared range selection and its drag anchors 1200 milliseconds later, if the selection
 * is set both before and after the wait.
 */
package dzx.chan.client.chart.indicator.slider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

private class DelayedClearLambda(
    private val selectedStart: MutableState<Int?>,
    private val selectedEnd: MutableState<Int?>,
    private val dragStart: MutableState<Float?>,
    private val dragEnd: MutableState<Float?>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Clears the selection after a delay if it is still set
        if (selectedStart.value != null && selectedEnd.value != null) {
            delay(1200.milliseconds)
            // Only non-null is rechecked, so a selection cleared during the wait stays cleared,
            // while a new one made meanwhile is also cleared.
            if (selectedStart.value != null && selectedEnd.value != null) {
                dragStart.value = null
                dragEnd.value = null
                selectedStart.value = null
                selectedEnd.value = null
            }
        }
    }
}
