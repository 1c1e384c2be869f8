/*
 * Submits feedback under the current name and, only if the store returns true, resets the shared
 * form state.
 */
package dzx.chan.client.feedback

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ClearFormCoroutine(
    private val store: FeedbackStore,
    private val name: MutableState<String>,
    private val text: MutableState<String?>,
    private val toggle: MutableState<Boolean>,
    private val flag: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // On false every state keeps its value, so the user's input stays.
        if (store.submitFeedback(name.value)) {
            name.value = ""
            text.value = null
            toggle.value = true
            flag.value = false
        }
    }
}
