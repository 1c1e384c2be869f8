/*
 * Models three results: Pass, Handled, or Commit carrying a ChartDrawing.
 */
package chan.client.chart.drawing

sealed interface DrawingOutcome {
    data object Pass : DrawingOutcome
    data object Handled : DrawingOutcome
    data class Commit(val drawing: ChartDrawing) : DrawingOutcome
}
