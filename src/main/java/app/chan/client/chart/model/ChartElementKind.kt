/*
 * Enumerates the two chart element kinds, each with a display label.
 */
package app.chan.client.chart.model

enum class ChartElementKind(
    val label: String
) {
    PEN("笔"),
    SEGMENT("段")
}
