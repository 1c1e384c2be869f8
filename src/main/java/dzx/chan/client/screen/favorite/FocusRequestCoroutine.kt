/*
 * Requests focus on the given requester, then calls afterFocusRequest within the same coroutine
 * scope.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class FocusRequestCoroutine(
    private val focusRequester: FocusRequester
) {
    suspend fun CoroutineScope.runSuspend() {
        focusRequester.requestFocus()
        afterFocusRequest()
    }
}
