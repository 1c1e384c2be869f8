/*
 * Enumerates four indicator kinds; ordinals follow declaration order, so reordering entries
 * changes them.
 */
package chan.kernel

enum class IndicatorType {
    MASA,
    ATS,
    CGF,
    MACD
}
