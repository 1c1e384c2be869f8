/*
 * Holds one divergence signal, built only inside the module by DivergenceDetector. It carries both
 * compared legs, the area ratio, the DIF flag, and the observation and confirmation indices.
 */
package chan.kernel

/**
 * Keeps the generated copy as internal as the constructor.
 */
@ConsistentCopyVisibility
data class SegmentDivergencePoint internal constructor(
    val segmentIndex: Int,
    val index: Int,
    val price: Double,
    val direction: Direction,
    val kind: DivergenceKind,
    val finished: Boolean,
    val observedAtIndex: Int,
    val confirmedAtIndex: Int?,
    val compared: SegmentDivergenceLeg,
    val current: SegmentDivergenceLeg,
    val areaRatio: Double,
    val difWeaker: Boolean,
    internal val score: SegmentDivergenceScore?,
    internal val structure: SegmentKind,
)
