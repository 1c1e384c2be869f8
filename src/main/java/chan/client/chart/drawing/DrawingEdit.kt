/*
 * Pairs a drawing's state before and after an edit; either side may be null.
 */
package chan.client.chart.drawing

data class DrawingEdit(
    val before: ChartDrawing?,
    val after: ChartDrawing?
)
