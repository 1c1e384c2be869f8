/*
 * Checks FullscreenKeyHandler's consume-or-pass decisions and how often it fires its callback.
 * `key` builds a KeyEvent through an internal constructor, which needs the opt-in.
 */
package app.chan.client.monitor

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FullscreenKeyHandlerTest {
    @OptIn(InternalComposeUiApi::class)
    private fun key(type: KeyEventType, key: Key) = KeyEvent(key, type)

    @Test
    fun f11AlwaysTogglesEscapeOnlyLeavesFullscreenAndOnlyKeyDownCounts() {
        val handler = FullscreenKeyHandler()
        var toggles = 0
        // Without a callback nothing is consumed.
        assertFalse(handler.handleKeyEvent(key(KeyEventType.KeyDown, Key.F11), escapeExits = true))
        handler.callback = { toggles++ }

        assertTrue(handler.handleKeyEvent(key(KeyEventType.KeyDown, Key.F11), escapeExits = false))
        assertFalse(handler.handleKeyEvent(key(KeyEventType.KeyUp, Key.F11), escapeExits = false))
        assertFalse(handler.handleKeyEvent(key(KeyEventType.KeyDown, Key.Escape), escapeExits = false))
        assertTrue(handler.handleKeyEvent(key(KeyEventType.KeyDown, Key.Escape), escapeExits = true))
        assertFalse(handler.handleKeyEvent(key(KeyEventType.KeyDown, Key.F10), escapeExits = true))
        // Only the two consumed events fired the callback: the F11 press and Escape with
        // `escapeExits` true. The key-up, Escape without exit, and F10 fired nothing.
        assertEquals(2, toggles)
    }
}
