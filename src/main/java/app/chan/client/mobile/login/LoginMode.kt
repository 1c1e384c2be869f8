/*
 * Which login method the login state is set to.
 */
package app.chan.client.mobile.login

enum class LoginMode {
    WECHAT,
    ACCOUNT
}
