/*
 * Effect body that copies the snapshot's saved preferences into the editable preferences state.
 */
package chan.client.alert

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ResetPendingPreferencesAction(
  private val deliveryState: AlertDeliveryState,
  private val flag: MutableState<Boolean>,
  private val preferences: MutableState<AlertPreferences>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // While the flag is true, local edits are kept rather than overwritten.
    if (!flag.value) preferences.value = deliveryState.preferences
  }
}
