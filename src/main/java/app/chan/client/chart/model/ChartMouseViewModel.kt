/*
 * Tracks the pointer over a price chart and decides which drawn element, if any, is hovered,
 * publishing the result as one immutable ChartMouseState through a read-only StateFlow. Every
 * input comes through handleAction: coordinate-list actions replace one list of drawn elements,
 * pointer moves update the position, and drag, selection, reset and security actions adjust flags
 * or clear everything. The hit testing itself is done by hitTest and hitTestPrimary on the state,
 * which read the chart configuration set through setConfig at the moment they run. To save work,
 * lastHoverHitTestPosition remembers where the last full hit test ran, and a pointer move reuses
 * the previous hover unless it has moved far enough from that point.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import trading.chan.client.chart.coordinate.IntervalNestingIconCoordinate
import trading.chan.client.chart.coordinate.IntervalNestingLabelCoordinate
import trading.chan.client.chart.coordinate.PenCoordinate
import trading.chan.client.chart.coordinate.PenPivotCoordinate
import trading.chan.client.chart.coordinate.RectCoordinate
import trading.chan.client.chart.coordinate.SegmentCoordinate
import trading.chan.client.chart.coordinate.SegmentDivergenceCoordinate
import trading.chan.client.chart.coordinate.SegmentPivotCoordinate
import trading.chan.client.chart.coordinate.TradePointCoordinate
import trading.chan.client.chart.coordinate.TrendCoordinate
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.util.LogHolder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Stable
class ChartMouseViewModel : ViewModel() {
    private val logger = LogHolder.factory.create("ChartMouseViewModel")

    /**
     * Single source of truth for the mouse layer; each handler writes it only through update with
     * a copy, so collectors of state always see a whole new snapshot.
     */
    private val mutableState = MutableStateFlow(ChartMouseState())
    val state: StateFlow<ChartMouseState> = mutableState.asStateFlow()

    /**
     * Kept apart from ChartMouseState and read through config.value at each hit test, so changing
     * it does not itself recompute the hover; the new config takes effect at the next pointer move
     * or coordinate change.
     */
    private val mutableConfig = MutableStateFlow(PrimaryChartConfig())
    private val config: StateFlow<PrimaryChartConfig> = mutableConfig.asStateFlow()

    /**
     * Replaces the config outright; the previous value is not consulted.
     */
    fun setConfig(config: PrimaryChartConfig) {
        mutableConfig.update { config }
    }

    // 距离阈值（像素）
    private val distanceThreshold = 4f

    /**
     * Entry point for every mouse and coordinate event; each branch results in a state update, a
     * skipped update or, for MouseMove and Idle, a call into the helpers below.
     */
    fun handleAction(action: ChartMouseAction) {
        // Snapshot taken once before dispatch; most Change*Coordinates branches compare the
        // incoming list against it and skip the update entirely when the lists are equal, leaving
        // the hover and the hit-test anchor untouched.
        val currentState = state.value

        when (action) {
            is ChartMouseAction.MouseMove -> handlePointerMove(action)
            is ChartMouseAction.Idle -> resetLabel()

            is ChartMouseAction.ChangePenCoordinates -> {
                // List equality is by element, so re-sending the same pen coordinates is a no-op.
                if (action.coordinates != currentState.penCoordinates) {
                    // Clearing lastHoverHitTestPosition makes shouldRecomputeHoveredCoordinate
                    // true on the next pointer move, so that move runs a full hit test against the
                    // new list instead of reusing the old hover.
                    mutableState.update { state ->
                        state.copy(
                            penCoordinates = action.coordinates,
                            lastHoverHitTestPosition = null,
                        ).let {
                            // 当坐标更新时，重新计算悬浮
                            it.hoveredCoordinate?.let { coordinate ->
                                if (coordinate is PenCoordinate) {
                                    // hitTestPrimary is called on the state already holding the
                                    // new list, and its result becomes the hovered element, which
                                    // may be null if the old hover no longer matches.
                                    it.copy(
                                        hoveredCoordinate = it.hitTestPrimary(coordinate, config.value),
                                        lastHoverHitTestPosition = null,
                                    )
                                } else {
                                    // A hovered element of another kind is kept as is, since its
                                    // own list did not change.
                                    it
                                }
                            } ?: it
                        }
                    }
                }
            }

            is ChartMouseAction.ChangePenPivotCoordinates -> {
                // Same replace-then-recheck pattern as for pens, limited to a hovered pen pivot.
                if (action.coordinates != currentState.penPivotCoordinates) {
                    mutableState.update { state ->
                        state.copy(
                            penPivotCoordinates = action.coordinates,
                            lastHoverHitTestPosition = null,
                        ).let {
                            // 当坐标更新时，重新计算悬浮
                            it.hoveredCoordinate?.let { coordinate ->
                                if (coordinate is PenPivotCoordinate) {
                                    it.copy(
                                        hoveredCoordinate = it.hitTestPrimary(coordinate, config.value),
                                        lastHoverHitTestPosition = null,
                                    )
                                } else {
                                    it
                                }
                            } ?: it
                        }
                    }
                }
            }

            is ChartMouseAction.ChangeTrendCoordinates -> {
                // Unlike the neighbouring branches there is no equality check here, so every trend
                // update rewrites the state and clears the hit-test anchor, even when the list is
                // unchanged.
                mutableState.update { state ->
                    state.copy(
                        trendCoordinates = action.coordinates,
                        lastHoverHitTestPosition = null,
                    ).let {
                        // 当坐标更新时，重新计算悬浮
                        it.hoveredCoordinate?.let { coordinate ->
                            if (coordinate is TrendCoordinate) {
                                it.copy(
                                    hoveredCoordinate = it.hitTestPrimary(coordinate, config.value),
                                    lastHoverHitTestPosition = null,
                                )
                            } else {
                                it
                            }
                        } ?: it
                    }
                }
            }

            is ChartMouseAction.ChangeSegmentCoordinates -> {
                // Segment lists follow the same rule: skip when equal, otherwise replace and
                // recheck a hovered segment.
                if (action.coordinates != currentState.segmentCoordinates) {
                    mutableState.update { state ->
                        state.copy(
                            segmentCoordinates = action.coordinates,
                            lastHoverHitTestPosition = null,
                        ).let {
                            // 当线段坐标更新时，重新计算悬浮
                            it.hoveredCoordinate?.let { coordinate ->
                                if (coordinate is SegmentCoordinate) {
                                    it.copy(
                                        hoveredCoordinate = it.hitTestPrimary(coordinate, config.value),
                                        lastHoverHitTestPosition = null,
                                    )
                                } else {
                                    it
                                }
                            } ?: it
                        }
                    }
                }
            }

            is ChartMouseAction.ChangeSegmentPivotCoordinates -> {
                // Recheck applies only when the current hover is a segment pivot.
                if (action.coordinates != currentState.segmentPivotCoordinates) {
                    mutableState.update { state ->
                        state.copy(
                            segmentPivotCoordinates = action.coordinates,
                            lastHoverHitTestPosition = null,
                        ).let {
                            // 当坐标更新时，重新计算悬浮
                            it.hoveredCoordinate?.let { coordinate ->
                                if (coordinate is SegmentPivotCoordinate) {
                                    it.copy(
                                        hoveredCoordinate = it.hitTestPrimary(coordinate, config.value),
                                        lastHoverHitTestPosition = null,
                                    )
                                } else {
                                    it
                                }
                            } ?: it
                        }
                    }
                }
            }

            is ChartMouseAction.ChangeSegmentDivergenceCoordinates -> {
                // Here lastHoverHitTestPosition is cleared on every update, so the next move runs a
                // full hit test against the new list.
                mutableState.update { state ->
                    state.copy(
                        segmentDivergenceCoordinates = action.coordinates,
                        lastHoverHitTestPosition = null,
                    ).let {
                        // 当坐标更新时，重新计算悬浮
                        it.hoveredCoordinate?.let { coordinate ->
                            if (coordinate is SegmentDivergenceCoordinate) {
                                // Rechecked against the just-copied state, so the divergence hover
                                // reflects the new list at once rather than at the next move.
                                it.copy(
                                    hoveredCoordinate = it.hitTestPrimary(coordinate, config.value),
                                    lastHoverHitTestPosition = null,
                                )
                            } else {
                                it
                            }
                        } ?: it
                    }
                }
            }

            is ChartMouseAction.ChangeTradePointCoordinates -> {
                // Trade points use the same equality guard and type-matched recheck.
                if (action.coordinates != currentState.tradePointCoordinates) {
                    mutableState.update { state ->
                        state.copy(
                            tradePointCoordinates = action.coordinates,
                            lastHoverHitTestPosition = null,
                        ).let {
                            // 当坐标更新时，重新计算悬浮
                            it.hoveredCoordinate?.let { coordinate ->
                                if (coordinate is TradePointCoordinate) {
                                    it.copy(
                                        hoveredCoordinate = it.hitTestPrimary(coordinate, config.value),
                                        lastHoverHitTestPosition = null,
                                    )
                                } else {
                                    it
                                }
                            } ?: it
                        }
                    }
                }
            }

            is ChartMouseAction.ChangeIntervalNestingIconCoordinates -> {
                // Icons matter beyond hovering: DragStart only starts a drag while an icon is
                // hovered, so rechecking here decides whether a drag can still begin.
                if (action.coordinates != currentState.intervalNestingIconCoordinates) {
                    mutableState.update { state ->
                        state.copy(
                            intervalNestingIconCoordinates = action.coordinates,
                            lastHoverHitTestPosition = null,
                        ).let {
                            // 当坐标更新时，重新计算悬浮
                            it.hoveredCoordinate?.let { coordinate ->
                                if (coordinate is IntervalNestingIconCoordinate) {
                                    it.copy(
                                        hoveredCoordinate = it.hitTestPrimary(coordinate, config.value),
                                        lastHoverHitTestPosition = null,
                                    )
                                } else {
                                    it
                                }
                            } ?: it
                        }
                    }
                }
            }

            is ChartMouseAction.ChangeIntervalNestingLabelCoordinates -> {
                // Label list follows the same guard-and-recheck pattern.
                if (action.coordinates != currentState.intervalNestingLabelCoordinates) {
                    mutableState.update { state ->
                        state.copy(
                            intervalNestingLabelCoordinates = action.coordinates,
                            lastHoverHitTestPosition = null,
                        ).let {
                            // 当坐标更新时，重新计算悬浮
                            it.hoveredCoordinate?.let { coordinate ->
                                if (coordinate is IntervalNestingLabelCoordinate) {
                                    it.copy(
                                        hoveredCoordinate = it.hitTestPrimary(coordinate, config.value),
                                        lastHoverHitTestPosition = null,
                                    )
                                } else {
                                    it
                                }
                            } ?: it
                        }
                    }
                }
            }

            is ChartMouseAction.ChangeIntervalNestingAreaCoordinates -> {
                // The area list is stored as intervalNestingAreaCoordinates, but the hover is
                // rechecked only when it is a RectCoordinate.
                if (action.coordinates != currentState.intervalNestingAreaCoordinates) {
                    mutableState.update { state ->
                        state.copy(
                            intervalNestingAreaCoordinates = action.coordinates,
                            lastHoverHitTestPosition = null,
                        ).let {
                            // 当坐标更新时，重新计算悬浮
                            it.hoveredCoordinate?.let { coordinate ->
                                if (coordinate is RectCoordinate) {
                                    it.copy(
                                        hoveredCoordinate = it.hitTestPrimary(coordinate, config.value),
                                        lastHoverHitTestPosition = null,
                                    )
                                } else {
                                    it
                                }
                            } ?: it
                        }
                    }
                }
            }

            is ChartMouseAction.ChangeSelectedCoordinate -> {
                // Sets the hover directly without a hit test; because the anchor is cleared, the
                // next pointer move to a new position runs hitTest and may replace this selection.
                mutableState.update { state ->
                    state.copy(
                        hoveredCoordinate = action.coordinate,
                        lastHoverHitTestPosition = null,
                    )
                }
            }

            is ChartMouseAction.Reset -> {
                // Empties every coordinate list and the hover but leaves security, position, flag
                // and isDragging as they were.
                mutableState.update { state ->
                    state.copy(
                        penCoordinates = emptyList(),
                        penPivotCoordinates = emptyList(),
                        segmentCoordinates = emptyList(),
                        trendCoordinates = emptyList(),
                        segmentPivotCoordinates = emptyList(),
                        tradePointCoordinates = emptyList(),
                        segmentDivergenceCoordinates = emptyList(),
                        hoveredCoordinate = null,
                        lastHoverHitTestPosition = null,
                        intervalNestingIconCoordinates = emptyList(),
                        intervalNestingLabelCoordinates = emptyList(),
                        intervalNestingAreaCoordinates = emptyList(),
                    )
                }
            }

            is ChartMouseAction.ChangeSecurity -> {
                // Same clearing as Reset plus the new security, so no element from the previous
                // security can stay hovered.
                mutableState.update { state ->
                    state.copy(
                        security = action.security,
                        trendCoordinates = emptyList(),
                        penCoordinates = emptyList(),
                        penPivotCoordinates = emptyList(),
                        segmentCoordinates = emptyList(),
                        segmentPivotCoordinates = emptyList(),
                        tradePointCoordinates = emptyList(),
                        segmentDivergenceCoordinates = emptyList(),
                        hoveredCoordinate = null,
                        lastHoverHitTestPosition = null,
                        intervalNestingIconCoordinates = emptyList(),
                        intervalNestingLabelCoordinates = emptyList(),
                        intervalNestingAreaCoordinates = emptyList(),
                    )
                }

                // Reads state.value after the update, so the logged hoveredCoordinate is the
                // cleared value.
                logger.d { "ChangeSecurity: security = ${action.security} , hoveredCoordinate = ${state.value.hoveredCoordinate}" }
            }

            is ChartMouseAction.DragStart -> {
                // A drag starts only when an interval nesting icon is hovered; DragStart over
                // anything else, or over nothing, changes no state.
                if (state.value.hoveredCoordinate is IntervalNestingIconCoordinate) {
                    mutableState.update { state ->
                        state.copy(
                            isDragging = true,
                        )
                    }
                }
            }

            is ChartMouseAction.DragEnd -> {
                // Ends dragging unconditionally; the hover and the hit-test anchor are left as
                // they were, so the next move decides afresh from the distance rules.
                mutableState.update { state ->
                    state.copy(
                        isDragging = false,
                    )
                }
            }
        }
    }

    /**
     * Updates the pointer position and decides whether the hover must be recomputed, reusing the
     * last result when the pointer stays near the point of the last hit test.
     */
    private fun handlePointerMove(action: ChartMouseAction.MouseMove) {
        val currentState = state.value

        // Exact float comparison; when position is null the safe calls give null, which never
        // equals a Float, so the first move after leaving always proceeds. A repeat at the same
        // position returns early even if its flag differs.
        if (currentState.position?.x == action.position.x && currentState.position?.y == action.position.y) {
            return // 鼠标位置未更改，无需再次处理
        }

        // 当前正在拖动中：只更新悬浮位置
        if (currentState.isDragging) {
            // While dragging, hoveredCoordinate and lastHoverHitTestPosition are deliberately left
            // alone, so the element being dragged stays hovered however far the pointer travels.
            mutableState.update { state ->
                state.copy(
                    position = action.position,
                    flag = action.flag,
                    isExited = false,
                )
            }
            return
        }

        // Candle index under the pointer, compared with the index under the last hit-test
        // position; crossing to another candle forces a recompute even for a tiny move.
        val currentIndex = action.shared.xToIndex(action.position.x)
        val prevIndex = currentState.lastHoverHitTestPosition?.let {
            action.shared.xToIndex(it.x)
        }
        // Distance is measured from the last hit-test position, not the previous move. Example:
        // anchor (100,50), pointer (102,53) gives about 3.6, under 4, so the hover is reused;
        // (103,53) gives about 4.24 and triggers a recompute.
        val prevDistance = currentState.lastHoverHitTestPosition?.let { (action.position - it).getDistance() }
        // Recompute when there is no anchor, the flag changed, the candle index changed, or the
        // pointer is 4 or more pixels from the anchor; otherwise the previous hover stands.
        val shouldRecomputeHoveredCoordinate =
            currentState.lastHoverHitTestPosition == null
            || currentState.flag != action.flag // flag变更，
            || prevIndex == null
            || prevIndex != currentIndex // 索引不同，
            || prevDistance == null
            || prevDistance >= distanceThreshold // 距离阈值超过限定

        // Full hit test against every list in the current state at the new position, with the
        // current config, the shared chart mapping and the flag.
        val hoveredCoordinate = if (shouldRecomputeHoveredCoordinate) {
            currentState.hitTest(
                position = action.position,
                config = config.value,
                action.shared,
                action.flag,
            )
        } else {
            // Reused hover; slow drift still accumulates distance from the anchor, so the hover
            // eventually gets rechecked.
            currentState.hoveredCoordinate
        }

        // The anchor moves only when a hit test actually ran, so skipped moves keep measuring from
        // the same point.
        mutableState.update { state ->
            state.copy(
                position = action.position,
                flag = action.flag,
                isExited = false,
                hoveredCoordinate = hoveredCoordinate,
                lastHoverHitTestPosition = if (shouldRecomputeHoveredCoordinate) action.position else state.lastHoverHitTestPosition,
            )
        }
    }

    // 重置标签，当鼠标离开图表时
    private fun resetLabel() {
        // Already exited: repeated Idle actions return here without writing state.
        if (state.value.position == null) {
            return // 鼠标位置未更改，无需再次处理
        }

        // Clears the position and anchor and marks the pointer as exited, so the next move runs a
        // full hit test; hoveredCoordinate itself is left unchanged here.
        mutableState.update { state ->
            state.copy(
                position = null,
                flag = "",
                isExited = true,
                lastHoverHitTestPosition = null,
            )
        }
    }
}
