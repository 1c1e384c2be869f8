/*
 * Turns pointer gestures on a slider track into changes to a selected index window. On the first
 * down, the press is classified as the start handle, the end handle, the window body or nothing,
 * using pixel bounds taken from the state values at that moment. Drags write preview pixel
 * positions to dragStartState and dragEndState and index positions to selectedStartState and
 * selectedEndState, then report them through updateSelection with the current listener. A release
 * that never became a drag, landing outside the window, recenters a window of the same size on the
 * tapped point. pressedState stays true from the first down until release or loss of the pointer.
 */
package dzx.chan.client.chart.indicator.slider

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartInteractionListener
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Geometry is in pixels along a track trackWidthPx wide, and index windows run from start to end
 * within 0..totalCount. Every listener call receives the same start and end values just written to
 * selectedStartState and selectedEndState.
 */
internal class SliderTrackPointerHandler(
    private val trackWidthPx: Float,
    private val boundsPaddingPx: Float,
    private val minSelection: Int,
    private val totalCount: Int,
    private val pressedState: MutableState<Boolean>,
    private val startIndexState: State<Int>,
    private val endIndexState: State<Int>,
    private val startPxState: State<Float>,
    private val endPxState: State<Float>,
    private val dragStartState: MutableState<Float?>,
    private val dragEndState: MutableState<Float?>,
    private val selectedStartState: MutableState<Int?>,
    private val selectedEndState: MutableState<Int?>,
    private val listenerState: State<ChartInteractionListener?>,
) : PointerInputEventHandler {
    /**
     * awaitEachGesture runs this block once per gesture, so each return@awaitEachGesture ends the
     * current gesture and waits for the next down.
     */
    override suspend fun PointerInputScope.invoke(): Unit = awaitEachGesture {
        var hitArea = HitArea.None
        var isDragging = false
        // requireUnconsumed = false lets the track react to a down even if another handler has
        // already consumed it.
        val down = awaitFirstDown(requireUnconsumed = false)
        pressedState.value = true
        val downX = down.position.x.coerceIn(0f, trackWidthPx)
        // Selection and pixel bounds are captured once when the gesture starts.
        val selectedStart = selectedStartIndex(startIndexState)
        val selectedEnd = selectedEndIndex(endIndexState)
        val currentStartPx = startPxState.value.coerceIn(0f, trackWidthPx)
        // The end pixel is clamped to at least the start pixel, so the preview ranges below always
        // stay ordered.
        val currentEndPx = endPxState.value.coerceIn(currentStartPx, trackWidthPx)
        val handlePx = HandleWidth.toPx()
        val startHandleX = clampThumbCenter(currentStartPx, trackWidthPx, handlePx)
        val endHandleX = clampThumbCenter(currentEndPx, trackWidthPx, handlePx)
        val startHandleBounds = thumbBounds(startHandleX, handlePx, boundsPaddingPx, trackWidthPx)
        val endHandleBounds = thumbBounds(endHandleX, handlePx, boundsPaddingPx, trackWidthPx)
        // The start handle is tested first, so where both handle bounds overlap, the start handle
        // wins. The window test uses the unclamped pixel values.
        when {
            startHandleBounds.contains(downX) -> hitArea = HitArea.StartHandle
            endHandleBounds.contains(downX) -> hitArea = HitArea.EndHandle
            rawEndPx(endPxState) >= downX && rawStartPx(startPxState) <= downX -> hitArea = HitArea.Window
        }

        // A press outside every area starts as a potential tap. If it later moves past touch slop,
        // it is still marked as dragging: its moves are consumed, nothing changes, and the tap
        // recentering on release is skipped.
        isDragging = hitArea != HitArea.None
        if (isDragging) {
            // The down is consumed and the drag previews are seeded with the captured bounds
            // before any move arrives.
            down.consume()
            dragStartState.value = currentStartPx
            dragEndState.value = currentEndPx
        }
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            // No change for the original pointer id means the pointer is gone. The previews are
            // cleared only when no stored selection exists; otherwise they are kept.
            if (change == null) {
                pressedState.value = false
                if (selectedStartState.value == null || selectedEndState.value == null) {
                    dragStartState.value = null
                    dragEndState.value = null
                }
                return@awaitEachGesture
            }
            if (!change.pressed) {
                pressedState.value = false
                if (!isDragging) {
                    // A tap outside the current window recenters the selection on the tapped point.
                    val x = change.position.x.coerceIn(0f, trackWidthPx)
                    val startPx = min(rawStartPx(startPxState), rawEndPx(endPxState))
                    val endPx = max(rawStartPx(startPxState), rawEndPx(endPxState))
                    if (x < startPx || x > endPx) {
                        val selectedStart = selectedStartIndex(startIndexState)
                        val selectedEnd = selectedEndIndex(endIndexState)
                        // Example: totalCount 100, minSelection 10, selection 20..50 gives
                        // windowCount 30. A tap mapping to index 90 gives 90 - 15 = 75, which is
                        // clamped to 0..70, so the new selection is 70..100.
                        val windowCount = (selectedEnd - selectedStart).coerceIn(minSelection, totalCount)
                        val newStart = (pointToIndex(
                            x = x,
                            trackWidth = trackWidthPx,
                            totalCount = totalCount,
                        ) - windowCount / 2).coerceIn(0, totalCount - windowCount)
                        selectedStartState.value = newStart
                        selectedEndState.value = newStart + windowCount
                        updateSelection(
                            selectedListener = listenerState.value,
                            start = newStart,
                            end = newStart + windowCount,
                            totalCount = totalCount,
                            minSelection = minSelection,
                        )
                    }
                } else if (selectedStartState.value == null || selectedEndState.value == null) {
                    dragStartState.value = null
                    dragEndState.value = null
                }
                return@awaitEachGesture
            }
            // deltaX is measured from the original down rather than the previous event. Each move
            // therefore recomputes from the values captured at the start instead of accumulating
            // rounding.
            val deltaX = change.position.x - down.position.x
            if (!isDragging && abs(deltaX) > viewConfiguration.touchSlop) {
                isDragging = true
            }
            if (isDragging) {
                change.consume()
                val x = change.position.x.coerceIn(0f, trackWidthPx)
                when (hitArea) {
                    HitArea.StartHandle -> {
                        // The start preview can never pass the end pixel captured when the press
                        // began.
                        val previewStartPx = x.coerceIn(0f, currentEndPx)
                        dragStartState.value = previewStartPx
                        dragEndState.value = currentEndPx
                        // The start index must leave at least minSelection before the fixed end.
                        // Example: selectedEnd 50 and minSelection 10 limit the start to 0..40,
                        // and the result never exceeds totalCount - minSelection.
                        val sliderPosition =
                            pointToIndex(
                                x = x,
                                trackWidth = trackWidthPx,
                                totalCount = totalCount,
                            ).coerceIn(0, max(selectedEnd - minSelection, 0).coerceAtMost(totalCount - minSelection))
                        selectedStartState.value = sliderPosition
                        selectedEndState.value = selectedEnd
                        updateSelection(
                            selectedListener = listenerState.value,
                            start = sliderPosition,
                            end = selectedEnd,
                            totalCount = totalCount,
                            minSelection = minSelection,
                        )
                    }

                    HitArea.EndHandle -> {
                        val previewEndPx = x.coerceIn(currentStartPx, trackWidthPx)
                        dragStartState.value = currentStartPx
                        dragEndState.value = previewEndPx
                        // The end index must stay at least minSelection past the fixed start,
                        // capped at totalCount and never below 1. Example: start 20 with
                        // minSelection 10 allows an end of 30..100.
                        val sliderPosition =
                            pointToEndIndex(
                                x = x,
                                trackWidth = trackWidthPx,
                                totalCount = totalCount,
                            ).coerceIn(min(selectedStart + minSelection, totalCount).coerceAtLeast(1), totalCount)
                        selectedStartState.value = selectedStart
                        selectedEndState.value = sliderPosition
                        updateSelection(
                            selectedListener = listenerState.value,
                            start = selectedStart,
                            end = sliderPosition,
                            totalCount = totalCount,
                            minSelection = minSelection,
                        )
                    }

                    HitArea.Window -> {
                        val currentWindowCount =
                            (selectedEnd - selectedStart).coerceIn(minSelection, totalCount)
                        // The pixel width is kept at least 1f, so the dragged preview keeps a
                        // positive width.
                        val currentWindowPx = (currentEndPx - currentStartPx).coerceAtLeast(1f)
                        val previewStartPx = (currentStartPx + deltaX).coerceIn(
                            0f,
                            (trackWidthPx - currentWindowPx).coerceAtLeast(0f),
                        )
                        dragStartState.value = previewStartPx
                        dragEndState.value = previewStartPx + currentWindowPx
                        // The pixel delta is converted to whole indices by proportion. Example:
                        // trackWidthPx 500, totalCount 100 and deltaX 37 give 7.4, which truncates
                        // to 7. A start of 20 with a window of 30 becomes 27..57, clamped so the
                        // end never passes totalCount.
                        val sliderPosition =
                            (selectedStart + (deltaX / trackWidthPx * totalCount).toInt()).coerceIn(
                                0,
                                totalCount - currentWindowCount,
                            )
                        selectedStartState.value = sliderPosition
                        selectedEndState.value = sliderPosition + currentWindowCount
                        updateSelection(
                            selectedListener = listenerState.value,
                            start = sliderPosition,
                            end = sliderPosition + currentWindowCount,
                            totalCount = totalCount,
                            minSelection = minSelection,
                        )
                    }

                    // A drag that began outside every area consumes its moves but changes neither
                    // the previews nor the selection.
                    HitArea.None -> Unit
                }
            }
        }
    }
}
