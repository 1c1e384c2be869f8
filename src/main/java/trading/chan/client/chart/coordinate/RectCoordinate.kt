/*
 * Wraps a Compose Rect and an index as a chart coordinate whose hit test is the rectangle itself;
 * equality and hashing use both values.
 */
package trading.chan.client.chart.coordinate

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

class RectCoordinate(val rect: Rect, val index: Int) : PrimaryChartCoordinate() {
    /**
     * Compose Rect.contains includes the left and top edges but excludes the right and bottom
     * ones, and no padding is added here.
     */
    override fun contains(offset: Offset): Boolean {
        return rect.contains(offset)
    }

    override fun toString(): String {
        return "IntervalNestingAreaCoordinate(rect=$rect, index=$index)"
    }

    override fun hashCode(): Int {
        var result = rect.hashCode()
        result = 31 * result + index.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RectCoordinate) return false
        if (rect != other.rect) return false
        if (index != other.index) return false

        return true
    }
}
