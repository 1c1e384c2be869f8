/*
 * The two login flows that SwitchLoginType can choose between.
 */
package dzx.chan.client.userinfo

enum class LoginMode {
    WECHAT,
    PHONE
}
