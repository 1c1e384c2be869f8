/*
 * Names three selectable indicator series: MACD, DIF and volume.
 */
package chan.kernel

enum class IndicatorSource {
    MACD,
    DIF,
    VOLUME,
}
