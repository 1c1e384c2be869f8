/*
 * Key handler that claims every Escape event and collapses the expanded state on key-down while no
 * save is running.
 */
package chan.client.alert

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * deliveryState is a captured immutable snapshot, so a new handler is needed to see a changed
 * saving flag.
 */
private class EscapeKeyHandler(
  private val deliveryState: AlertDeliveryState,
  private val expanded: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
    // Other keys return false so they pass to other handlers.
    if (event.key != Key.Escape) return false
    // Escape is always consumed, but only closes while nothing is being saved.
    if (event.type == KeyEventType.KeyDown && !deliveryState.saving) expanded.value = false
    return true
  }
}
