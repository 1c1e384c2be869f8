/*
 * Callbacks for chart pointer and navigation input; every method has a default, so implementers
 * override only the events they need.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset

@Stable
interface ChartInteractionListener {
    fun onTap(position: Offset) {}

    fun onDrag(fromPosition: Offset, toPosition: Offset, pixels: Float) {}

    fun onHover(position: Offset) {}

    /**
     * The default forwards to onHover and ignores isHovered.
     */
    fun onHoverChanged(position: Offset, isHovered: Boolean) = onHover(position)

    fun onReset() {}

    fun onCancel() {}

    fun onScroll(dx: Int, dy: Int) {}

    fun onMouseMove(position: Offset, flag: String) {}

    fun onNavigate(action: ChartNavigationAction) {}

}
