/*
 * Reads a chart track's raw pointer events in an endless loop: hover toggles a shared focus flag,
 * wheel scrolls go to the listener, and two pressed pointers form a pinch zoom. The pinch keeps
 * the last finger distance across events and reports each change as a clamped scale factor about
 * the midpoint.
 */
package dzx.chan.client.chart.indicator.slider

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartInteractionListener
import kotlin.math.abs
import kotlin.ranges.coerceIn

private class TrackPointerHandler(
    private val focused: MutableState<Boolean>,
    private val listener: State<ChartInteractionListener>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Zero means there is no pinch baseline, so the first two-finger event only records a
            // distance.
            var prevDistance = 0f
            while (true) {
                val event = awaitPointerEvent()
                when (event.type) {
                    PointerEventType.Enter, PointerEventType.Move -> focused.value = true
                    PointerEventType.Exit -> { focused.value = false; prevDistance = 0f }
                    PointerEventType.Scroll -> event.changes.forEach { change ->
                        val dy = change.scrollDelta.y
                        // Tiny vertical deltas are skipped; otherwise the whole delta, x included,
                        // goes to onTap.
                        if (abs(dy) > 0.1f) {
                            listener.value.onTap(change.scrollDelta)
                            change.consume()
                        }
                    }
                }
                // Pinch-to-zoom recognizer
                val pressed = event.changes.filter { it.pressed }
                if (pressed.size >= 2) {
                    val a = pressed[0].position
                    val b = pressed[1].position
                    val dist = (a - b).getDistance()
                    if (prevDistance > 0f && dist > 0f) {
                        // Example: a distance of 100 becoming 150 gives 1.5; 100 becoming 300
                        // would give 3, which is clamped to 2.
                        val factor = (dist / prevDistance).coerceIn(0.5f, 2f)
                        // Changes under 0.001 are neither reported nor consumed, yet the baseline
                        // below still moves.
                        if (abs(factor - 1f) > 0.001f) {
                            listener.value.onDrag(
                                androidx.compose.ui.geometry.Offset(
                                    (a.x + b.x) / 2f,
                                    (a.y + b.y) / 2f,
                                ),
                                androidx.compose.ui.geometry.Offset.Zero,
                                factor,
                            )
                            pressed.forEach { it.consume() }
                        }
                    }
                    prevDistance = dist
                } else {
                    // Dropping below two pressed pointers resets the baseline.
                    prevDistance = 0f
                }
            }
        }
    }
}
