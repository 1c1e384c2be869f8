/*
 * Mutable holder of a pointer position, kept as both a Compose Offset and an AWT Point.
 */
package app.chan.client.monitor

import androidx.compose.ui.geometry.Offset
import java.awt.Point

internal class DragState {
    var pointerOffset: Offset? = null
    var pointerPoint: Point? = null
    var anchor: Long = -4611686018427387904L
    var origin: Offset = Offset.Zero
}
