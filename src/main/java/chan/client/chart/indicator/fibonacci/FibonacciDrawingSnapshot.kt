/*
 * Resolved range, the levels to draw, and the bar indices anchoring the 0% and 100% lines.
 */
package chan.client.chart.indicator.fibonacci

data class FibonacciDrawingSnapshot(
    val range: FibonacciRange,
    val levels: List<FibonacciLevel>,
    val zeroAnchorIndex: Int,
    val oneHundredAnchorIndex: Int
)
