/*
 * Immutable snapshot of both login flows, the WeChat QR flow and phone login with password and
 * captcha.
 */
package dzx.chan.client.userinfo

data class LoginByPhoneState(
    val isRunning: Boolean = false,
    val loginMode: LoginMode = LoginMode.WECHAT,
    val isWxRunning: Boolean = false,
    val wxSceneId: String = "",
    val wxQrCodeBase64: String = "",
    val wxOaName: String = "",
    val wxStatusMessage: String = "",
    val wxExpireSeconds: Int = 0,
    val isWxLoginCompleted: Boolean = false,
    val phone: String = "",
    val password: String = "",
    val captchaKey: String = "",
    val captcha: String = "",
    val captchaCode: String = "",
    val captchaExpireSeconds: Long = 0,
    val message: String = ""
)
