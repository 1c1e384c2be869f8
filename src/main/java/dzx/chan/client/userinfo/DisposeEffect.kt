/*
 * Dispose result that sends ResetLogin to the phone-login view model when disposed.
 */
package dzx.chan.client.userinfo

import androidx.compose.runtime.DisposableEffectResult

class DisposeEffect(
    private val viewModel: LoginByPhoneViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onAction(LoginAction.ResetLogin)
    }
}
