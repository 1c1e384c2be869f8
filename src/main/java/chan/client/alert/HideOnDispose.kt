/*
 * Disposal result that calls the callback currently held in state with false.
 */
package chan.client.alert

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class HideOnDispose(private val state: State<(Boolean) -> Unit>) : DisposableEffectResult {
  override fun dispose() {
    state.value(false)
  }
}
