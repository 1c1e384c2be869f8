/*
 * Holds indicator types with paired compared and current amplitude and MACD area values.
 */
package chan.kernel

data class TradePointDivergenceComparison(
    val types: List<IndicatorType>,
    val comparedAmplitude: Double,
    val currentAmplitude: Double,
    val comparedMacdArea: Double,
    val currentMacdArea: Double
)
