/*
 * Handles pointer gestures on the primary chart and follows one path per gesture. A press on an
 * interval-nesting icon selects that coordinate and streams the drag as mouse moves. A press on an
 * interval label is ignored. A press on an existing drawing shows an info toast instead of editing
 * it. Otherwise the press may start a measure through drawingState, and the before/after drawings
 * are reported at the end. Listeners, records and callbacks are read through State holders at each
 * step, so every gesture uses their current values.
 */
package app.chan.client.chart.indicator

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartMouseAction
import app.chan.client.chart.model.ChartInteractionListener
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import chan.client.chart.drawing.ChartDrawing
import chan.client.chart.drawing.DrawingState
import chan.client.chart.drawing.LocalDrawingRecord
import dzx.chan.client.userinfo.ToasterViewModel

internal class PrimaryChartGestureHandler(
    private val threshold: Float,
    private val drawingState: DrawingState?,
    private val onChange: (ChartMouseAction) -> Unit,
    private val mouseState: State<ChartInteractionListener>,
    private val chartMouseState: State<ChartMouseState>,
    private val recordsState: State<List<LocalDrawingRecord>>,
    private val sharedState: State<ChartSharedState>,
    private val offsetCallbackState: State<(Offset) -> Unit>,
    private val drawingCallbackState: State<(ChartDrawing, ChartDrawing) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets a press already consumed by another pointer handler
            // still start a gesture here.
            val down = awaitFirstDown(requireUnconsumed = false)
            // The icon hit test runs first, so an icon wins over labels and drawings at the same
            // point.
            val hitInterval = findIntervalNestingIconAt(
                down.position,
                chartMouseState.value.intervalNestingIconCoordinates,
                threshold,
            )
            if (hitInterval != null) {
                onChange(ChartMouseAction.ChangeSelectedCoordinate(hitInterval as PrimaryChartCoordinate))
                onChange(ChartMouseAction.DragStart(down.position))
                mouseState.value.onMouseMove(down.position, "primary")
                down.consume()
                var lastPosition = down.position
                // drag returns true when the pointer is lifted normally and false when the gesture
                // is cancelled; lastPosition keeps the final reported position for the end step.
                val dragging = drag(down.id) { change ->
                    lastPosition = change.position
                    mouseState.value.onMouseMove(change.position, "primary")
                    change.consume()
                }
                // After a normal release, hover and DragEnd get the last position. After a cancel,
                // DragEnd gets null.
                if (dragging) {
                    mouseState.value.onHover(lastPosition)
                    onChange(ChartMouseAction.DragEnd(lastPosition))
                } else {
                    onChange(ChartMouseAction.DragEnd(null))
                }
            } else {
                val intervalLabels = chartMouseState.value.intervalNestingLabelCoordinates
                // The gesture returns here without consuming the press, so other handlers can
                // still react to a label tap.
                val tappingIntervalLabel = intervalLabels.any { it.contains(down.position) }
                if (tappingIntervalLabel) {
                    return@awaitEachGesture
                }

                // Deleted records are left out, so they can be neither hit nor selected.
                val existingDrawings = recordsState.value
                    .filter { !it.deleted }
                    .map { it.drawing }
                // With no drawingState, hitDrawing is null and the measuring step below also
                // evaluates to false.
                val hitDrawing = drawingState?.hitDrawing(
                    sharedState.value,
                    down.position,
                    existingDrawings,
                    24f,
                )
                if (hitDrawing != null) {
                    // The press is consumed and the gesture ends, so a drawing made on another
                    // period is not moved from here.
                    down.consume()
                    ToasterViewModel.showInfo(
                        "请切回${hitDrawing.originFreq.description}周期调整画线位置"
                    )
                    return@awaitEachGesture
                }

                val measuring = drawingState?.selectAt(
                    sharedState.value,
                    down.position,
                    existingDrawings,
                    24f,
                ) ?: false
                if (measuring) {
                    // The offset callback receives the press position before any drag updates
                    // reach drawingState.
                    offsetCallbackState.value(down.position)
                    down.consume()
                    val finished = drag(down.id) { change ->
                        drawingState?.dragTo(sharedState.value, change.position)
                        change.consume()
                    }
                    // The drag result tells finishMeasure whether the pointer was released or
                    // cancelled. The callback fires only when the edit has both a before and an
                    // after drawing.
                    val edit = drawingState?.finishMeasure(finished)
                    val before = edit?.before
                    val record = edit?.after
                    if (before != null && record != null) {
                        drawingCallbackState.value(before, record)
                    }
                }
            }
        }
    }

}
