/*
 * Switches a Compose desktop window into and out of fullscreen through a FullscreenHost, which
 * owns the real window and its bounds. toggleFullscreen runs each switch as a sequence of
 * applyPlacement and applyBounds calls. On entry it saves the floating bounds and placement, and
 * on exit it restores them. The Compose WindowState is updated after every placement or bounds
 * change, and fullscreen and transitioning are Compose state so the UI can observe them.
 */
package app.chan.client.monitor

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import dzx.chan.client.enum.DesktopOsType
import java.awt.Rectangle

class FullscreenController(
    private val window: WindowState,
    private val host: FullscreenHost
) {
    /**
     * Backed by Compose state so readers recompose on change; only this controller writes them.
     */
    private val fullscreenState = mutableStateOf(false)
    private val transitioningState = mutableStateOf(false)
    private var savedBounds: Rectangle? = null
    private var savedPlacement: WindowPlacement = WindowPlacement.Floating

    var fullscreen: Boolean
        get() = fullscreenState.value
        private set(value) {
            fullscreenState.value = value
        }

    var transitioning: Boolean
        get() = transitioningState.value
        private set(value) {
            transitioningState.value = value
        }

    suspend fun toggleFullscreen() {
        // Calls made while a toggle is still suspended are ignored. The finally block clears the
        // flag even if a step throws, but fullscreen may already have changed by then.
        if (transitioning) return
        transitioning = true
        try {
            if (!fullscreen) {
                savedBounds = Rectangle(host.windowBounds)
                savedPlacement = window.placement
                window.isMinimized = false
                if (window.placement != WindowPlacement.Floating) {
                    applyPlacement(WindowPlacement.Floating)
                }
                // Unpinned hosts are resized before the fullscreen switch, pinned hosts after it
                if (!host.isPinned) {
                    applyBounds(host.restoreBounds)
                }
                // Set before the placement switch so observers already see fullscreen while it
                // runs.
                fullscreen = true
                applyPlacement(WindowPlacement.Fullscreen)
                if (host.isPinned) {
                    applyBounds(host.restoreBounds)
                }
                host.animateBounds(Rectangle(host.restoreBounds))
            } else {
                val restoreBounds = savedBounds?.let { Rectangle(it) }
                applyPlacement(WindowPlacement.Floating)
                restoreBounds?.let { applyBounds(it) }
                // Restores a saved placement such as Maximized on top of the floating bounds, so
                // leaving that placement later returns to those bounds.
                if (savedPlacement != WindowPlacement.Floating) {
                    applyPlacement(savedPlacement)
                }
                // Saved bounds are the animation target only when the window goes back to
                // Floating; otherwise the target is whatever bounds the host reports after the
                // saved placement is applied.
                val targetBounds =
                    if (savedPlacement == WindowPlacement.Floating && restoreBounds != null) {
                        restoreBounds
                    } else {
                        Rectangle(host.windowBounds)
                    }
                fullscreen = false
                host.animateBounds(targetBounds)
            }
            if (!fullscreen) {
                savedBounds = null
            }
            host.onExitFullscreen()
        } finally {
            transitioning = false
        }
    }

    private suspend fun applyPlacement(placement: WindowPlacement) {
        // On Linux the Fullscreen placement makes the JDK re-create the X window, which Compose
        // then never repaints; the unpinned window already fills the screen's bounds.
        if (placement == WindowPlacement.Fullscreen && DesktopOsType.current == DesktopOsType.Linux) return
        host.onPlacementChanging(placement)
        host.placement = placement
        host.switchPlacement(placement)
        host.onPlacementApplied()
        // Mirrors the host's actual placement, which may differ from the one requested.
        window.placement = host.currentPlacement
    }

    private fun applyBounds(bounds: Rectangle) {
        if (host.windowBounds != bounds) {
            host.windowBounds = Rectangle(bounds)
        }
        // Pixel ints map to dp one to one, e.g. x = 120 gives 120.dp.
        window.position = WindowPosition(bounds.x.dp, bounds.y.dp)
        window.size = DpSize(bounds.width.dp, bounds.height.dp)
        host.onBoundsApplied()
    }
}
