package app.chan.client.chart.model

import androidx.compose.runtime.Stable

@Stable
interface ChartInteractionListener {
    /**
     * Every method has an empty default, so implementers override only what they need.
     */
    fun onTap(position: Long) {}

    fun onDrag(fromPosition: Long, toPosition: Long, pixels: Float) {}

    fun onHover(position: Long) {}

    /**
     * By default isHovered is ignored and every change goes to onHover.
     */
    fun onHoverChanged(position: Long, isHovered: Boolean) = onHover(position)

    fun onReset() {}

    fun onCancel() {}

    fun onScroll(dx: Int, dy: Int) {}

    fun onLabelClick(position: Long, label: String) {}

}
