/*
 * Runs a pointer-event loop inside a pointer-input scope: exit events report false, while enter,
 * move, press and release events run a bounds test on the first change's position.
 */
package chan.client.chart

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/** Reports on every pointer event whether the pointer lies inside the component's bounds. */
internal class PointerInsideChecker(private val onInside: (Boolean) -> Unit) {

    /**
     * The loop never ends by itself and stops only when the enclosing coroutine is cancelled.
     */
    suspend fun AwaitPointerEventScope.run() {
        while (true) {
            // The Initial pass sees each event before handlers in the Main pass, and nothing here
            // consumes it, so other gesture handlers still receive it.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            when (event.type) {
                PointerEventType.Exit -> onInside(false)
                PointerEventType.Enter,
                PointerEventType.Move,
                PointerEventType.Press,
                PointerEventType.Release
                    -> {
                    // An event with no changes is skipped and nothing is reported for it.
                    val pos = event.changes.firstOrNull()?.position ?: continue
                    // Bounds are half-open: with size 100x50, (99.5, 49) is inside, but (100, 0)
                    // and (-1, 10) are outside.
                    val inside = pos.x >= 0f && pos.y >= 0f && pos.x < size.width && pos.y < size.height
                    onInside(inside)
                }

                else -> {}
            }
        }
    }
}
