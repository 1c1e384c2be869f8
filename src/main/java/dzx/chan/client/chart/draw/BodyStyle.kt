/*
 * Selects how drawKLine paints a candle body: filled, outlined or dashed.
 */
package dzx.chan.client.chart.draw

internal enum class BodyStyle {
    FILLED,
    HOLLOW,
    DASHED,
}
