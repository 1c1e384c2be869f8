/*
 * Interprets pointer events on the main chart in one loop, turning them into drawing edits,
 * divergence-point selection, hover updates or chart panning. A press decides the gesture's kind:
 * it either hits a drawing (isDragActive) or dispatches DragStart for panning. Moves then drag the
 * drawing through DrawingState or feed incremental deltas to the listener. Release commits the
 * drawing edit via drawingCallback or, for plain gestures, handles a click. The shared
 * MutableState flags carry gesture state from one event to the next, and release clears them.
 */
package app.chan.client.chart.indicator

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import chan.client.chart.drawing.ChartDrawing
import chan.client.chart.drawing.DrawingState
import chan.client.chart.drawing.DrawingTool
import chan.client.chart.drawing.LocalDrawingRecord
import app.chan.client.chart.model.ChartMouseAction
import app.chan.client.chart.model.ChartInteractionListener
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import chan.kernel.SegmentKind
import trading.chan.client.chart.coordinate.IntervalNestingIconCoordinate
import trading.chan.client.chart.coordinate.IntervalNestingLabelCoordinate
import trading.chan.client.chart.coordinate.CoordinateUtils.findCoordinateAt
import trading.chan.client.chart.coordinate.CoordinateUtils.getTypeAndIndex
import dzx.chan.client.userinfo.ToasterViewModel

/** 主图指针事件处理：画线、拖拽、悬浮、选中与滚动。 */
internal class ChartDragHandler(
    private val drawingState: DrawingState?,
    private val listener: State<ChartInteractionListener>,
    private val isDragActive: MutableState<Boolean>,
    private val isPressed: MutableState<Boolean>,
    private val pressOffset: MutableState<Offset?>,
    private val isMultiTouch: MutableState<Boolean>,
    private val dragStartOffset: MutableState<Offset?>,
    private val mouseState: State<ChartMouseState>,
    private val drawingRecords: State<List<LocalDrawingRecord>>,
    private val sharedState: State<ChartSharedState>,
    private val offsetCallback: State<(Offset) -> Unit>,
    private val dispatch: (ChartMouseAction) -> Unit,
    private val drawingCallback: State<((fromDrawing: ChartDrawing, toDrawing: ChartDrawing) -> Unit)>,

    /** 选中的背驰点（线段类型与序号）。 */
    private val selection: MutableState<Pair<SegmentKind, Int>?>
) : PointerInputEventHandler {
    /**
     * The loop has no exit of its own and keeps running until the pointer-input coroutine is
     * cancelled; isCtrlDown lives only inside this scope and spans the events of one gesture.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // 按下时是否同时按住主键与 Ctrl/Meta
            var isCtrlDown = false

            while (true) {
                val event = awaitPointerEvent()

                // `all` on an empty list is true, so the isNotEmpty check stops change-less events
                // from counting as consumed. A fully consumed release still abandons any measure
                // in progress without committing and clears the flags, so they cannot stay stuck.
                if (event.changes.isNotEmpty() && event.changes.all { it.isConsumed }) {
                    if (event.type == PointerEventType.Release) {
                        if (isDragActive.value) {
                            drawingState?.finishMeasure(false)
                        }
                        isPressed.value = false
                        isDragActive.value = false
                        isCtrlDown = false
                        dispatch(ChartMouseAction.DragEnd(null))
                    }
                    continue
                }

                when (event.type) {
                    PointerEventType.Exit -> {
                        isCtrlDown = false
                        listener.value.onReset()
                    }
                    PointerEventType.Press -> {
                        // Either Ctrl or Meta counts as the modifier, but only when the primary
                        // button is the one pressed.
                        isCtrlDown = event.buttons.isPrimaryPressed
                                && (event.keyboardModifiers.isCtrlPressed || event.keyboardModifiers.isMetaPressed)
                        pressOffset.value = event.changes.firstOrNull()?.position
                        isPressed.value = true
                        isMultiTouch.value = false
                        val offset = pressOffset.value
                        dragStartOffset.value = offset

                        // Interval-nesting labels take priority: a press on a hovered icon or
                        // label, or inside any label rectangle, never starts a drawing edit.
                        val isLabelClicked =
                            mouseState.value.hoveredCoordinate is IntervalNestingIconCoordinate ||
                                    mouseState.value.hoveredCoordinate is IntervalNestingLabelCoordinate ||
                                    (offset?.let {
                                        mouseState.value.intervalNestingLabelCoordinates.any { e -> e.contains(it) }
                                    } ?: false)

                        // Deleted records are left out so they cannot be hit or selected.
                        val records = drawingRecords.value.filter { e -> !e.deleted }.map { it.drawing }
                        val startedDrawing =
                            offset?.takeIf { isLabelClicked.not() }
                                ?.let {
                                    drawingState?.hitDrawing(sharedState.value, it, records)
                                }

                        // Whenever a drawing is hit, an info toast names that drawing's originFreq
                        // description.
                        startedDrawing?.let { ToasterViewModel.showInfo("请切回${it.originFreq.description}周期调整画线位置") }

                        // 仅在未开始画线时尝试
                        val startedShortDrawing = startedDrawing == null && offset?.takeIf { isLabelClicked.not() }
                            ?.let {
                                drawingState?.selectAt(sharedState.value, it, records)
                            } == true

                        // Either kind of hit makes the whole gesture a drawing edit; otherwise it
                        // pans the chart.
                        isDragActive.value = startedDrawing != null || startedShortDrawing

                        if (isDragActive.value && offset != null) {
                            offsetCallback.value(offset)
                        }

                        if (!isDragActive.value) {
                            offset?.let { dispatch(ChartMouseAction.DragStart(it)) }
                        }
                    }
                    PointerEventType.Release -> {
                        val point = event.changes.firstOrNull()?.position
                        if (isDragActive.value) {
                            // Committing passes the before/after pair to drawingCallback only when
                            // both exist; otherwise nothing is reported.
                            val edit = drawingState?.finishMeasure(true)
                            val before = edit?.before
                            val after = edit?.after
                            if (before != null && after != null) { drawingCallback.value(before, after)}

                            isDragActive.value = false
                        } else {
                            // Typical click behavior
                            run {
                                point?.let {
                                    // 拖动过或多指时不作点击处理
                                    if (isMultiTouch.value) {
                                        return@run
                                    }

                                    // Without the modifier, a click on a divergence point stores
                                    // its segment kind and index in selection. With Ctrl/Meta
                                    // held, or when no point is hit, the position goes to
                                    // onHoverChanged instead.
                                    findCoordinateAt(mouseState.value.segmentDivergenceCoordinates, point)?.let {
                                        if(!isCtrlDown) {
                                            val pair = getTypeAndIndex(it.point)
                                            selection.value = pair
                                        } else {
                                            listener.value.onHoverChanged(point, isCtrlDown)
                                        }
                                    } ?: run {
                                        listener.value.onHoverChanged(point, isCtrlDown)
                                    }
                                }
                            }
                        }
                        // DragEnd is dispatched on both paths, then the per-gesture flags are
                        // reset for the next press.
                        dispatch(ChartMouseAction.DragEnd(point))
                        isPressed.value = false
                        isMultiTouch.value = false
                        dragStartOffset.value = null
                        isCtrlDown = false
                    }
                    PointerEventType.Move -> {
                        // The position is reported on every move, pressed or not, which keeps
                        // drawingState.pointerOffset current for hover and drawing previews.
                        event.changes.firstOrNull()?.position?.let {
                            drawingState?.pointerOffset = it
                            listener.value.onMouseMove(it, "primary")
                        }

                        if (event.changes.size == 1) {
                            val change = event.changes.first()

                            // pressOffset is overwritten at the end of each single-pointer move,
                            // so delta is the step since the last move rather than since the
                            // press. For example, from (100,50) to (110,45) gives (10,-5). With no
                            // press offset, delta is zero.
                            val delta = change.position - (pressOffset.value ?: change.position)

                            if(isPressed.value) {
                                if (isDragActive.value) {
                                    drawingState?.dragTo(sharedState.value, change.position)
                                } else {
                                    // The radius scales with density: at densityScale 2 it is 16
                                    // px, so a move 20 px away from dragStartOffset marks the
                                    // gesture as non-click.
                                    val doubleclick = drawingState?.mode != null && drawingState.mode != DrawingTool.SELECT

                                    if (doubleclick) {
                                        dragStartOffset.value?.let {
                                            val distance = (change.position - it).getDistance() // 计算欧几里得距离
                                            val shouldDismiss = distance > 8f * sharedState.value.densityScale
                                            if (shouldDismiss){
                                                isMultiTouch.value = true
                                            }
                                        }
                                    }

                                    // The step delta is passed to onDrag along with Offset.Zero
                                    // and 1f.
                                    listener.value.onDrag(Offset.Zero, delta, 1f)
                                }

                                // 消费本次移动事件
                                change.consume()
                            }

                            // This position becomes the reference for the next move's delta, even
                            // when no button is pressed.
                            pressOffset.value = change.position
                        } else if(event.changes.size >= 2){
                            // A two-pointer move flags the gesture but does not pan here.
                            isMultiTouch.value = true
                        }
                    }
                    PointerEventType.Scroll -> {
                        event.changes.forEach { change ->
                            if (kotlin.math.abs(change.scrollDelta.y) > 0.1f) {
                                listener.value.onTap(change.scrollDelta)
                                change.consume()
                            }
                        }
                    }
                }
            }
        }
    }
}
