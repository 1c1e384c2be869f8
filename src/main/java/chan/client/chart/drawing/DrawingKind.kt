/*
 * Serializable drawing kinds, each fixing its anchor count and optionally an icon color.
 */
package chan.client.chart.drawing

import kotlinx.serialization.Serializable

@Serializable
enum class DrawingKind(val anchorCount: Int, val iconColorArgb: Long? = null) {
    TREND(anchorCount = 2),
    HORIZONTAL(anchorCount = 1),
    VERTICAL(anchorCount = 1),
    RAY(anchorCount = 2),
    RECTANGLE(anchorCount = 2),
    TEXT(anchorCount = 1),
    /**
     * Only the two arrow kinds set an icon color; every other kind leaves it null.
     */
    ARROW_DOWN(anchorCount = 1, iconColorArgb = 0xFF32A66AL),
    ARROW_UP(anchorCount = 1, iconColorArgb = 0xFFEF5350L),
}
