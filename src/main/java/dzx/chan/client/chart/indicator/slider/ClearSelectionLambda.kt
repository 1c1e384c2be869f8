/*
 * Resets a shared range selection and its drag anchors when the selected indices sit near the
 * given indices, or once the press ends.
 */
package dzx.chan.client.chart.indicator.slider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

private class ClearSelectionLambda(
    private val startIndex: Int,
    private val endIndex: Int,
    private val selectedStart: MutableState<Int?>,
    private val selectedEnd: MutableState<Int?>,
    private val pressed: MutableState<Boolean>,
    private val dragStart: MutableState<Float?>,
    private val dragEnd: MutableState<Float?>,
) {
    fun runSuspend(scope: CoroutineScope) {
        val currentStart = selectedStart.value
        val currentEnd = selectedEnd.value
        // Half-set selections are left untouched.
        if (currentStart == null || currentEnd == null) return
        // Clear when the selection is within one step of the given indices or the press has ended
        if (abs(startIndex - currentStart) <= 1 && abs(endIndex - currentEnd) <= 1 || !pressed.value) {
            // With startIndex 10 and endIndex 20, a selection of 11 to 19 clears even while
            // pressed, while 12 to 19 clears only after release.
            dragStart.value = null
            dragEnd.value = null
            selectedStart.value = null
            selectedEnd.value = null
        }
    }
}
