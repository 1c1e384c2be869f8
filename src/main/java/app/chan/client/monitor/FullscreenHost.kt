/*
 * Window operations and hooks that FullscreenController drives during a toggle; by default,
 * pinning is off, currentPlacement echoes placement, and most hooks do nothing.
 */
package app.chan.client.monitor

import androidx.compose.ui.window.WindowPlacement
import java.awt.Rectangle

interface FullscreenHost {
    var windowBounds: Rectangle
    val restoreBounds: Rectangle
    var placement: WindowPlacement
    val isPinned: Boolean get() = false
    val currentPlacement: WindowPlacement get() = placement
    fun onPlacementChanging(placement: WindowPlacement) {}
    suspend fun switchPlacement(placement: WindowPlacement)
    fun onPlacementApplied() {}
    fun onBoundsApplied()
    suspend fun animateBounds(bounds: Rectangle) {}
    fun onExitFullscreen()
}
