/*
 * Holds per-window interaction flags as Compose state so the UI reading them recomposes when they
 * change; layoutCoordinates and bounds are plain fields.
 */
package app.chan.client.monitor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

class WindowBoundsState {
    var active by mutableStateOf(false)
    var hovered by mutableStateOf(false)
    var dragging by mutableStateOf(false)
    var focused by mutableStateOf(false)
    var pinned by mutableStateOf(false)
    var layoutCoordinates: LayoutCoordinates? = null
    var bounds: Rect? = null

    /**
     * Clears every flag and the bounds but leaves layoutCoordinates unchanged.
     */
    fun reset() {
        active = false
        hovered = false
        dragging = false
        focused = false
        pinned = false
        bounds = null
    }
}
