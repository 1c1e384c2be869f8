/*
 * Adds the three weighted item grades into one 0..100 score and a level, and gives neither if any
 * item is ungraded.
 */
package chan.kernel

import kotlin.math.roundToInt

data class SegmentDivergenceScore(
    val macd: SegmentDivergenceScoreItem,
    val dif: SegmentDivergenceScoreItem,
    val volume: SegmentDivergenceScoreItem,
    val comparedVolume: SegmentDivergenceVolume?,
    val currentVolume: SegmentDivergenceVolume?
) {
    val items: List<SegmentDivergenceScoreItem> get() = listOf(macd, dif, volume)

    // Only scored when every item could be graded.
    fun score(): Int? = if (items.all { it.weightedScore() != null }) {
        // For example, an up leg graded 50, 25 and 100 gives 25 + 7.5 + 20 = 52.5, which rounds to
        // 53, and that is level 3.
        items.sumOf { it.weightedScore()!! }.roundToInt().coerceIn(0, 100)
    } else null

    // Maps the 0..100 score onto levels 1..5.
    fun level(): Int? = score()?.let { (it / 20 + 1).coerceAtMost(5) }
}
