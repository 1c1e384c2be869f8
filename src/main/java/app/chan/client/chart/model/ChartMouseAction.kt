/*
 * Models the inputs and state changes a chart can receive as one closed set: a mouse move carrying
 * shared state, a security change, replacement lists for each kind of drawn coordinate, a selected
 * coordinate, idle, reset, and drag start and end. Because the class is sealed, a when expression
 * over it must cover every subtype.
 */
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

sealed class ChartMouseAction {
    /**
     * Data class equality compares position, flag and shared together, so two moves at the same
     * point differ if their shared state differs.
     */
    data class MouseMove(val position: Offset, val flag: String,val shared: ChartSharedState) : ChartMouseAction()

    /**
     * The security is nullable, so this action can also carry no security.
     */
    data class ChangeSecurity(val security: Security?) : ChartMouseAction()

    /**
     * Each Change…Coordinates action carries a whole list, and equality compares the lists element
     * by element.
     */
    data class ChangePenCoordinates(val coordinates: List<PenCoordinate>) : ChartMouseAction()

    data class ChangePenPivotCoordinates(val coordinates: List<PenPivotCoordinate>) : ChartMouseAction()

    data class ChangeSegmentCoordinates(val coordinates: List<SegmentCoordinate>) : ChartMouseAction()

    data class ChangeIntervalNestingAreaCoordinates(val coordinates: List<RectCoordinate>) :
        ChartMouseAction()

    data class ChangeIntervalNestingLabelCoordinates(val coordinates: List<IntervalNestingLabelCoordinate>) :
        ChartMouseAction()

    data class ChangeIntervalNestingIconCoordinates(val coordinates: List<IntervalNestingIconCoordinate>) :
        ChartMouseAction()

    data class ChangeTrendCoordinates(val coordinates: List<TrendCoordinate>) : ChartMouseAction()

    data class ChangeSegmentPivotCoordinates(val coordinates: List<SegmentPivotCoordinate>) : ChartMouseAction()

    /**
     * The coordinate is nullable, so the action can also carry no selection.
     */
    data class ChangeSelectedCoordinate(val coordinate: PrimaryChartCoordinate?) : ChartMouseAction()

    data class ChangeSegmentDivergenceCoordinates(val coordinates: List<SegmentDivergenceCoordinate>) : ChartMouseAction()

    data class ChangeTradePointCoordinates(val coordinates: List<TradePointCoordinate>) : ChartMouseAction()

    /**
     * Idle and Reset are singletons with no data, so each has only one instance.
     */
    object Idle : ChartMouseAction()
    object Reset : ChartMouseAction()

    /**
     * DragEnd allows a null position, while DragStart always needs one.
     */
    data class DragEnd(val position: Offset?) : ChartMouseAction()
    data class DragStart(val position: Offset) : ChartMouseAction()
}
