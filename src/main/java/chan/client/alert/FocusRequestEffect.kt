/*
 * Coroutine effect body that asks the captured FocusRequester for focus each time it runs.
 */
package chan.client.alert

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class FocusRequestEffect(private val requester: FocusRequester) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    requester.requestFocus()
  }
}
