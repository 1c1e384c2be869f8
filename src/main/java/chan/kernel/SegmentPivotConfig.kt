/*
 * Holds the segment pivot option flags, and only overlap and same-direction entry/exit default to
 * on.
 */
package chan.kernel

data class SegmentPivotConfig(
    val visible: Boolean = false,
    val timeValidityEnabled: Boolean = false,
    val allLineOverlap: Boolean = true,
    val enterLeaveSameDirection: Boolean = true,
    val allowAcrossTrends: Boolean = false
)
