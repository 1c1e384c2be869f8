package dzx.chan.client.window

/**
 * 语义化的窗口宽度等级。
 */
enum class WidthClass { Compact, Medium, Expanded }
