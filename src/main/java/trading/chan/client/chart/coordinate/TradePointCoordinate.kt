/*
 * Tap target for a trade-point label. Only rect decides a hit. The other fields are payload for
 * the tap handler: the market and structural indices, divergence types, source kind, finished
 * flag, and the nullable actionable time, price and confirmation level and scope.
 */
package trading.chan.client.chart.coordinate

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.DivergenceType
import app.chan.client.chart.model.ChartElementKind

/**
 * 交易点标签的点击命中坐标。
 */
data class TradePointCoordinate(
    val rect: Rect,
    val label: String,
    val marketIndex: Int,
    val divergenceTypes: List<DivergenceType>,
    val source: ChartElementKind,
    val finished: Boolean,
    val structuralIndex: Int,
    val structuralTime: String?,
    val actionableAtTime: String?,
    val actionablePrice: Double?,
    val confirmationLevelId: String?,
    val confirmationScope: DivergenceConfirmationScope?,
) : PrimaryChartCoordinate() {
    override fun contains(offset: Offset) = rect.contains(offset)
}
