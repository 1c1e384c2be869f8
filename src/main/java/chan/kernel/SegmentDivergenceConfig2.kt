package chan.kernel

data class SegmentDivergenceConfig2(
    val visible: Boolean = true,
    val showCandidates: Boolean = true,
    val areaRatio: Double = 1.0,
    val requireDif: Boolean = false,
) {
    /**
     * Prints as SegmentDivergenceConfig2; new properties must be added here by hand.
     */
    override fun toString(): String =
        "SegmentDivergenceConfig2(visible=$visible, showCandidates=$showCandidates, areaRatio=$areaRatio" +
            ", requireDif=$requireDif)"
}
