/*
 * Maps key-down events to a fullscreen toggle: F11 always triggers it, and Escape only when
 * escapeExits is true. It returns true only when a callback ran, so the caller can treat the event
 * as consumed.
 */
package app.chan.client.monitor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class FullscreenKeyHandler {
    var callback: (() -> Unit)? = null
    var predicate: () -> Boolean = { false }

    fun handleKeyEvent(keyEvent: KeyEvent, escapeExits: Boolean): Boolean {
        if (keyEvent.type != KeyEventType.KeyDown) return false

        val shouldToggle = when (keyEvent.key) {
            Key.F11 -> true
            Key.Escape -> escapeExits
            else -> false
        }
        if (!shouldToggle) return false
        // With no callback set, the key is left unconsumed.
        val action = callback ?: return false
        action()
        return true
    }
}
