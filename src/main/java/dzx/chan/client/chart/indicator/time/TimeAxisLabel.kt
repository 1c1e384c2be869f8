/*
 * Holds one axis label's text, centre x, width and computed left edge.
 */
package dzx.chan.client.chart.indicator.time

data class TimeAxisLabel(
    val text: String,
    val anchor: Float,
    val width: Float,
    val left: Float = 0f
) {
    override fun toString(): String =
        "MobileTimeAxisLabel(text=$text, anchor=$anchor, width=$width, left=$left)"
}
