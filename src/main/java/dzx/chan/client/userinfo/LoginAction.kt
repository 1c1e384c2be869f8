/*
 * Closed set of actions passed to the login view model's onAction, for example ResetLogin on
 * dispose.
 */
package dzx.chan.client.userinfo

sealed class LoginAction {
    /**
     * Data subclasses carry input, while object subclasses are commands without parameters.
     */
    data class InputChanged(val field: String, val value: String) : LoginAction()
    object SubmitPhoneLogin : LoginAction()
    data class SwitchLoginType(val loginMode: LoginMode) : LoginAction()
    object ResetLogin : LoginAction()
    object LoginScreenEvent : LoginAction()
    object RequestCaptcha : LoginAction()
    object StartWxLogin : LoginAction()
    object PollWxStatus : LoginAction()
}
