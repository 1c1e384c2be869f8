/*
 * Serializable enum of the line styles a drawing may use.
 */
package chan.client.chart.drawing

import kotlinx.serialization.Serializable

/**
 * 画图线样式枚举（SOLID / DASHED / DOTTED）。
 */
@Serializable
enum class DrawingLineStyle {
    /**
     * kotlinx serializes constants by name, so renaming one changes the encoded value.
     */
    SOLID,
    DASHED,
    DOTTED,
}
