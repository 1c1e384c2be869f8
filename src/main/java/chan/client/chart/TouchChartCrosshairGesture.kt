/*
 * Attaches three independent touch detectors to a chart: pinch and pan, long-press crosshair
 * dragging, and a catch-all tap. All three are keyed on the controller, so a new controller
 * restarts them. The controller's mode decides whether pinches move the chart, and ending or
 * cancelling a drag starts the crosshair's retain timeout.
 */
package chan.client.chart

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope

internal fun Modifier.touchChartCrosshairGestures(
    controller: CrosshairController,
    scope: CoroutineScope,
    onTransform: (centroid: Offset, pan: Offset, zoom: Float) -> Unit,
    onTap: () -> Unit,
    onCrosshairMove: (Offset) -> Unit,
    onCrosshairRelease: () -> Unit,
): Modifier = this
    .pointerInput(controller) {
        // Each transform event outside a live drag clears the crosshair and then pans or zooms.
        // onCrosshairRelease is called even when no crosshair was shown.
        detectTransformGestures { centroid, pan, zoom, _ ->
            if (controller.exitCrosshairMode()) {
                onCrosshairRelease()
                onTransform(centroid, pan, zoom)
            }
        }
    }
    .pointerInput(controller) {
        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                controller.startDragging()
                onCrosshairMove(offset)
            },
            onDragEnd = {
                controller.startRetainTimeout(
                    scope = scope,
                    onTimeout = onCrosshairRelease,
                )
            },
            onDragCancel = {
                controller.startRetainTimeout(
                    scope = scope,
                    onTimeout = onCrosshairRelease,
                )
            },
            onDrag = { change, _ ->
                onCrosshairMove(change.position)
                change.consume()
            },
        )
    }
    .pointerInput(controller) {
        awaitEachGesture {
            // requireUnconsumed = false lets this see presses the other detectors consume, and the
            // loop waits until every pointer lifts. As a result, onTap fires after any gesture,
            // including drags and pinches.
            awaitFirstDown(requireUnconsumed = false)
            do {
                val event = awaitPointerEvent()
            } while (event.changes.any { it.pressed })
            onTap()
        }
    }
