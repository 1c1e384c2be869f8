/*
 * Toggles fullscreen on the main window for Ctrl+Meta+F. It implements the key-event function
 * type, so it is passed directly as the window's preview key callback. The window is read from the
 * shared reference on each event, so nothing happens until one is set.
 */
package app.chan.client

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.WindowPlacement

internal class FullscreenShortcutHandler(
    private val loadingTimeout: LoadingTimeout,
    private val windowRef: MutableState<ComposeWindow?>,
) : (KeyEvent) -> Boolean {
    fun handleKeyEvent(event: KeyEvent): Boolean {
        val window = DesktopApplicationComposables.getWindow(windowRef) ?: return false
        // Only the exact combination counts: extra Alt or Shift, or the exit dialog showing, lets
        // the event pass through.
        if (event.key != Key.F || !event.isCtrlPressed || !event.isMetaPressed || event.isAltPressed || event.isShiftPressed || loadingTimeout.isVisible) {
            return false
        }
        // Both key down and key up are consumed, but only key up toggles, so one press flips once:
        // Fullscreen becomes Floating, and Maximized or Floating becomes Fullscreen.
        if (event.type == KeyEventType.KeyUp) {
            window.placement = if (window.placement == WindowPlacement.Fullscreen) WindowPlacement.Floating else WindowPlacement.Fullscreen
        }
        return true
    }

    override fun invoke(event: KeyEvent): Boolean = handleKeyEvent(event)
}
