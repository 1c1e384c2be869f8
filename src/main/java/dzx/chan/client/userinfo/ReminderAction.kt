/*
 * Bulk actions on reminder rules, each with a display label.
 */
package dzx.chan.client.userinfo

internal enum class ReminderAction(val label: String) {
    DELETE("删除"),
    ENABLE("启用"),
    DISABLE("停用")
}
