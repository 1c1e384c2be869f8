/*
 * Holds one factor's inputs, its ratio and grade, or the reason it could not be graded.
 */
package chan.kernel

data class SegmentDivergenceScoreItem(
    val factor: IndicatorSource,
    val weight: Int,
    val reference: Double?,
    val current: Double?,
    val ratio: Double?,
    val gradePercent: Int?,
    val unavailableReason: String?
) {
    /**
     * For example, weight 30 and grade 75 give 22.5.
     */
    fun weightedScore(): Double? = gradePercent?.let { weight * it / 100.0 }
}
