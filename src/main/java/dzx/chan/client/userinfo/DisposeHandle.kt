/*
 * DisposableEffect result that, on disposal, sets the controller's focusedState to false.
 */
package dzx.chan.client.userinfo

import androidx.compose.runtime.DisposableEffectResult

internal class DisposeHandle(
    private val controller: SearchInputState,
) : DisposableEffectResult {
    override fun dispose() {
        val focusedState = controller.focusedState
        focusedState.value = false
    }

}
