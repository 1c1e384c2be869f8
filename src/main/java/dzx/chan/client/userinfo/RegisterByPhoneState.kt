/*
 * Holds phone registration form state: password and confirmation, nickname, captcha key, image,
 * input and expiry, a running flag and error text.
 */
package dzx.chan.client.userinfo

data class RegisterByPhoneState(
    val isRunning: Boolean = false,
    val password: String = "",
    val confirmPassword: String = "",
    val nickName: String = "",
    val captchaKey: String = "",
    val captchaImg: String = "",
    val captcha: String = "",
    val captchaExpireSeconds: Long = 0L,
    val errorMessage: String = "",
)
