/*
 * Two kinds, each with a fixed display label.
 */
package dzx.chan.client.userinfo

internal enum class ReminderKind(val label: String) {
    REMINDER("提醒"),
    LOG("日志")
}
