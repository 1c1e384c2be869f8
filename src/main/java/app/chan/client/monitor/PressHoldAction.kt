/*
 * A press-gesture handler that runs the callback held in the State when the press fires and
 * ignores the scope and offset.
 */
package app.chan.client.monitor

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class PressHoldAction(
    private val callback: State<() -> Unit>,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(
        scope: PressGestureScope,
        offset: Offset,
    ) {
        // Reading value at call time picks up a newer callback without rebuilding the handler.
        callback
            .value
            .invoke()
    }
}
