/*
 * Visible index span first to last, with price bounds and margin.
 */
package app.chan.client.chart.model

data class IndexRange(
    val first: Int,
    val last: Int,
    val minPrice: Double,
    val maxPrice: Double,
    val priceMargin: Double,
)
