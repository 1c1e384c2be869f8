package dzx.chan.client.userinfo

/**
 * Sealed, so a when over actions can be exhaustive without an else.
 */
sealed class LoginAction {
    object Dismiss : LoginAction()
    object Confirm : LoginAction()
    object Retry : LoginAction()
    object Cancel : LoginAction()
    object Reset : LoginAction()
    object Refresh : LoginAction()
    data class SwitchLoginMode(val loginMode: LoginMode) : LoginAction()
    data class ValueChange(val field: String, val value: String) : LoginAction()
}
