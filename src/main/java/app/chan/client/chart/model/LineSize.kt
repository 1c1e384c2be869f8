/*
 * totalExtent is fixed at construction: width 3f and spacing 1f give 4f.
 */
package app.chan.client.chart.model

data class LineSize(val width: Float, val spacing: Float) {
    val totalExtent: Float = width + spacing
}
