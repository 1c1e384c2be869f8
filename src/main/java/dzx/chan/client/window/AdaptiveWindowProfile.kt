/*
 * Pairs a width class with a short-height flag and caches whether the width is Expanded.
 */
package dzx.chan.client.window

/**
 * 自适应窗口 profile。
 */
data class AdaptiveWindowProfile(
    val widthClass: WidthClass,
    val shortHeight: Boolean,
) {
    val isExpanded: Boolean = widthClass == WidthClass.Expanded
}
