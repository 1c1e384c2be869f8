/*
 * Merges a stream of pan and zoom deltas into one pending frame: accumulate adds pans and
 * multiplies zooms, and takeFrame returns the sum and then resets to identity values.
 */
package chan.client.chart

import androidx.compose.ui.geometry.Offset

// Accumulates gesture deltas until they are taken as a single frame
class GestureTracker {
    private var centroid = Offset.Zero
    private var pan = Offset.Zero
    private var zoom = 1f

    /**
     * The centroid alone never counts as a gesture.
     */
    fun hasGesture(): Boolean = pan != Offset.Zero || zoom != 1f

    fun accumulate(centroid: Offset, pan: Offset, zoom: Float) {
        // Identity deltas are dropped, so they don't move the stored centroid.
        if (pan == Offset.Zero && zoom == 1f) return
        this.centroid = centroid
        this.pan += pan
        // Zooms compose by product: 1.2 then 0.5 gives 0.6.
        this.zoom *= zoom
    }

    fun takeFrame(): ChartGestureFrame? {
        if (!hasGesture()) return null
        return ChartGestureFrame(
            centroid = centroid,
            pan = pan,
            zoom = zoom
        ).also { reset() }
    }

    fun reset() {
        centroid = Offset.Zero
        pan = Offset.Zero
        zoom = 1f
    }
}
