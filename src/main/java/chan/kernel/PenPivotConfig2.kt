/*
 * Immutable set of five pen-pivot switches, all on by default except timeValidityEnabled; copies
 * with single flags changed come from the data-class copy.
 */
package chan.kernel

data class PenPivotConfig2(
    val visible: Boolean = true,
    val timeValidityEnabled: Boolean = false,
    val allLineOverlap: Boolean = true,
    val enterLeaveSameDirection: Boolean = true,
    val segmentBoundedSameDirection: Boolean = true,
) {
    override fun toString(): String =
        "PenPivotConfig(visible=$visible, timeValidityEnabled=$timeValidityEnabled, allLineOverlap=$allLineOverlap" +
            ", enterLeaveSameDirection=$enterLeaveSameDirection, segmentBoundedSameDirection=$segmentBoundedSameDirection)"
}
