/*
 * Gesture states: normal chart, crosshair under a live drag, or crosshair held after release.
 */
package chan.client.chart

internal enum class ChartGestureMode {
    CHART,
    CROSSHAIR_DRAGGING,
    CROSSHAIR_RETAINED,
}
