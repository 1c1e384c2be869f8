/*
 * Turns a plain Enter or numpad Enter press followed by its release into one onEnter call. The
 * press is stored in the shared pendingKey state, and the release acts only if that stored key
 * matches.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EnterKeyHandler(
    private val onEnter: () -> Unit,
    private val pendingKey: MutableState<Key?>,
) : (KeyEvent) -> Boolean {
    override operator fun invoke(event: KeyEvent): Boolean = onEnterKey(event)

    private fun onEnterKey(event: KeyEvent): Boolean {
        // Any other key, or Enter with Ctrl, Meta, Alt or Shift held, returns false so the event
        // is left unhandled.
        if ((event.key != Key.Enter && event.key != Key.NumPadEnter) || event.isCtrlPressed || event.isMetaPressed || event.isAltPressed || event.isShiftPressed) return false
        when (event.type) {
            KeyEventType.KeyDown -> updateKey(pendingKey, event.key)
            KeyEventType.KeyUp -> {
                // Compared before clearing, so a release with no recorded press, such as one whose
                // press landed elsewhere, does nothing.
                val shouldSave = getFocusKey(pendingKey) == event.key
                updateKey(pendingKey, null)
                if (shouldSave) onEnter()
            }
        }
        // Every plain Enter event counts as consumed, whatever its type.
        return true
    }
}
