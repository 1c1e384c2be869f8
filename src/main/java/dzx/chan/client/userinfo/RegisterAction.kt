package dzx.chan.client.userinfo

/**
 * What the register dialog sends to [RegisterViewModel.onAction].
 */
sealed class RegisterAction {
    object RefreshCaptcha : RegisterAction()
    data class UpdateField(val field: String, val value: String) : RegisterAction()
    object Submit : RegisterAction()
    object ClearAction : RegisterAction()
}
