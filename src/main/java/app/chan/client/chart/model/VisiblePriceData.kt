/*
 * Carries the visible minimum and maximum prices plus a separately stored range.
 */
package app.chan.client.chart.model

data class VisiblePriceData(
    val visibleMinPrice: Double,
    val visibleMaxPrice: Double,
    val visiblePriceRange: Double
)
