/*
 * Enumerates the two kinds of login an account can have.
 */
package dzx.chan.client.userinfo

enum class AccountLoginType {
    ACCOUNT,
    WECHAT_WEBSITE
}
