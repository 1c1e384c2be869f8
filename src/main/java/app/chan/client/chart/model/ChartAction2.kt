package app.chan.client.chart.model

import androidx.compose.ui.geometry.Offset
import dzx.chan.client.model.Security
import trading.chan.client.chart.coordinate.IntervalNestingIconCoordinate
import trading.chan.client.chart.coordinate.IntervalNestingLabelCoordinate
import trading.chan.client.chart.coordinate.PenCoordinate
import trading.chan.client.chart.coordinate.PenPivotCoordinate
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import trading.chan.client.chart.coordinate.RectCoordinate
import trading.chan.client.chart.coordinate.SegmentCoordinate
import trading.chan.client.chart.coordinate.SegmentDivergenceCoordinate
import trading.chan.client.chart.coordinate.SegmentPivotCoordinate
import trading.chan.client.chart.coordinate.TradePointCoordinate
import trading.chan.client.chart.coordinate.TrendCoordinate

/**
 * Sealed, so a `when` over these actions must cover every subclass; adding one breaks exhaustive
 * `when` expressions until they handle it.
 */
sealed class ChartAction2 {
    data class MouseMove(val position: Offset, val flag: String,val shared: ChartSharedState) : ChartAction2()

    /**
     * The security is nullable, so a null value is a valid payload for this action.
     */
    data class ChangeSecurity(val security: Security?) : ChartAction2()

    data class ChangePenCoordinates(val coordinates: List<PenCoordinate>) : ChartAction2()

    data class ChangePenPivotCoordinates(val coordinates: List<PenPivotCoordinate>) : ChartAction2()

    data class ChangeSegmentCoordinates(val coordinates: List<SegmentCoordinate>) : ChartAction2()

    data class ChangeIntervalNestingAreaCoordinates(val coordinates: List<RectCoordinate>) :
        ChartAction2()

    data class ChangeIntervalNestingLabelCoordinates(val coordinates: List<IntervalNestingLabelCoordinate>) :
        ChartAction2()

    data class ChangeIntervalNestingIconCoordinates(val coordinates: List<IntervalNestingIconCoordinate>) :
        ChartAction2()

    data class ChangeTrendCoordinates(val coordinates: List<TrendCoordinate>) : ChartAction2()

    data class ChangeSegmentPivotCoordinates(val coordinates: List<SegmentPivotCoordinate>) : ChartAction2()

    /**
     * Null is an accepted coordinate, so the action can carry no selection at all.
     */
    data class ChangeSelectedCoordinate(val coordinate: PrimaryChartCoordinate?) : ChartAction2()

    data class ChangeSegmentDivergenceCoordinates(val coordinates: List<SegmentDivergenceCoordinate>) : ChartAction2()

    data class ChangeTradePointCoordinates(val coordinates: List<TradePointCoordinate>) : ChartAction2()

    /**
     * Idle and Reset carry no payload and are singletons, so match them by identity or `is`.
     */
    object Idle : ChartAction2()
    object Reset : ChartAction2()

    /**
     * Unlike DragStart, the end position may be null.
     */
    data class DragEnd(val position: Offset?) : ChartAction2()
    data class DragStart(val position: Offset) : ChartAction2()
}
