/*
 * Enumerates chart tools, pairing each drawing tool with its DrawingKind.
 */
package chan.client.chart.drawing

enum class DrawingTool(val kind: DrawingKind? = null) {
    /**
     * SELECT and MEASURE take the default, so their kind is null.
     */
    SELECT,
    TREND(DrawingKind.TREND),
    HORIZONTAL(DrawingKind.HORIZONTAL),
    VERTICAL(DrawingKind.VERTICAL),
    RAY(DrawingKind.RAY),
    RECTANGLE(DrawingKind.RECTANGLE),
    TEXT(DrawingKind.TEXT),
    ARROW_DOWN(DrawingKind.ARROW_DOWN),
    ARROW_UP(DrawingKind.ARROW_UP),
    MEASURE,
}
