/*
 * Helpers for trade-point coordinates: index lookups, a visibility check against the chart config,
 * and the two labelled time rows for a point.
 */
package trading.chan.client.chart.coordinate

import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.model.BuyPoint
import app.chan.client.chart.model.SellPoint

internal fun getBarIndex(buyPoint: BuyPoint): Int = buyPoint.index

internal fun getCandleIndex(sellPoint: SellPoint): Int = sellPoint.index

internal fun isTradeLabelVisible(
    coordinate: TradePointCoordinate,
    config: PrimaryChartConfig
): Boolean {
    // Takes the text after the full-width colon; a label without one is used whole.
    val important = coordinate.label.substringAfter('：')
    return config.isTradePointVisible(important, coordinate.source)
}

internal fun buildInfoRows(
    coordinate: TradePointCoordinate,
    formattedTime: String?
): List<Pair<String, String>> {
    // Falls back from the coordinate's value to formattedTime, then to the placeholder; blank
    // strings count as missing.
    val structuralTime = coordinate.structuralTime?.takeIf { it.isNotBlank() }
        ?: formattedTime?.takeIf { it.isNotBlank() }
        ?: "未记录"
    val actionableTime = coordinate.actionableAtTime?.takeIf { it.isNotBlank() }
        ?: "未记录"
    return listOf(
        "结构位置" to structuralTime,
        "判定 K 线" to actionableTime
    )
}
