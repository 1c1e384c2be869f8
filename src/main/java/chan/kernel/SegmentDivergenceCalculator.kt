/*
 * Measures how much a current leg has weakened against a compared leg on three factors: MACD area,
 * DIF extreme size and average volume. calculate builds each factor with item, which grades the
 * current/reference ratio or records why it cannot, while volume sums bar volumes over each leg.
 * Up legs weight MACD 50, DIF 30 and volume 20, and down legs weight them 60, 30 and 10, so both
 * total 100.
 */
package chan.kernel

import kotlin.math.abs

object SegmentDivergenceCalculator {
    fun calculate(direction: Direction, compared: SegmentDivergenceLeg, current: SegmentDivergenceLeg, bars: List<MarketData>): SegmentDivergenceScore {
        val bullish = direction == Direction.UP
        val comparedVolume = volume(compared, bars)
        val currentVolume = volume(current, bars)
        // The DIF factor counts only when both extremes lie beyond 1e-10 on the side of the
        // direction; otherwise it is marked unavailable.
        val sameDirection = if (bullish) compared.difExtreme > 1e-10 && current.difExtreme > 1e-10 else compared.difExtreme < -1e-10 && current.difExtreme < -1e-10
        return SegmentDivergenceScore(
            macd = item(IndicatorSource.MACD, if (bullish) 50 else 60, compared.macdArea, current.macdArea, if (current.macdArea <= 1e-10) "当前同向面积接近零" else null),
            dif = item(IndicatorSource.DIF, 30, abs(compared.difExtreme), abs(current.difExtreme), if (!sameDirection) "DIF 接近或跨过零轴" else null),
            volume = item(
                IndicatorSource.VOLUME,
                if (bullish) 20 else 10,
                comparedVolume?.average(),
                currentVolume?.average(),
                if (comparedVolume == null || currentVolume == null) "成交量缺失、无效或整腿为零" else null
            ),
            comparedVolume = comparedVolume,
            currentVolume = currentVolume
        )
    }

    private fun item(factor: IndicatorSource, weight: Int, reference: Double?, current: Double?, unavailable: String?): SegmentDivergenceScoreItem {
        // A reason passed in by the caller wins; otherwise null, non-finite or near-zero reference
        // values and negative current values block grading.
        val reason = unavailable ?: if (reference == null || current == null) {
            "比较数据缺失"
        } else if (!reference.isFinite() || !current.isFinite() || reference <= 1e-10 || current < 0.0) {
            "比较基准无效或接近零"
        } else null
        // The force-unwraps hold because a null reason means both values passed the null checks;
        // for example, reference 10 and current 7 give ratio 0.7 and grade 50.
        val ratio = if (reason == null) current!! / reference!! else null
        // The weaker the current leg relative to the reference, the higher the grade.
        val grade = ratio?.let { when { it >= 1.0 -> 0; it >= 0.8 -> 25; it >= 0.6 -> 50; it >= 0.4 -> 75; else -> 100 } }
        return SegmentDivergenceScoreItem(factor, weight, reference, current, ratio, grade, reason)
    }

    private fun volume(leg: SegmentDivergenceLeg, bars: List<MarketData>): SegmentDivergenceVolume? {
        // Out-of-range or inverted indexes give no volume rather than throwing.
        if (leg.startIndex < 0 || leg.endIndex < leg.startIndex || leg.endIndex >= bars.size) return null
        var total = 0.0
        for (i in leg.startIndex..leg.endIndex) {
            // Value at index 5 of a bar is its volume.
            val value = bars[i].values.getOrNull(5)
            // One missing, non-finite or negative bar discards the whole leg.
            if (value == null || !value.isFinite() || value < 0.0) return null
            total += value
        }
        // A zero total returns null, so average never divides by zero; the count is inclusive, so
        // indexes 3..5 give 3 bars.
        return if (total > 1e-10 && total.isFinite()) SegmentDivergenceVolume(leg.endIndex - leg.startIndex + 1, total) else null
    }
}
