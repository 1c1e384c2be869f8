package app.chan.client.monitor

import androidx.compose.ui.geometry.Offset
import java.awt.Point

private class DragState {
    var pointerOffset: Offset? = null
    var pointerPoint: Point? = null
    var anchor: Long = -4611686018427387904L
    /**
     * Holds the packed Long form of Offset.Zero rather than an Offset.
     */
    var origin: Long = Offset.Zero.packedValue
}
