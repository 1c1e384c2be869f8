/*
 * Immutable snapshot of the login screen that is replaced through copy. It starts in WECHAT mode
 * and idle, with the agreement not accepted and completedVersion at zero.
 */
package app.chan.client.mobile.login

data class MobileLoginState(
    val mode: LoginMode = LoginMode.WECHAT,
    val reason: String = "登录后即可同步自选、提醒与会员权益",
    val challengeId: String = "",
    val isChallengeLoading: Boolean = false,
    val isRunning: Boolean = false,
    val agreementAccepted: Boolean = false,
    val statusMessage: String = "使用微信身份快速、安全登录",
    val errorMessage: String = "",
    val accountOrPhone: String = "",
    val password: String = "",
    val captcha: String = "",
    val captchaKey: String = "",
    val captchaImage: String = "",
    val completedVersion: Long = 0L,
)
