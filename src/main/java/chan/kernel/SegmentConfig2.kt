/*
 * Settings for building segments: visibility, which Algorithm to use, standardization and space
 * damage. The defaults are SIMPLE, with space damage off at rate 1.0.
 */
package chan.kernel

data class SegmentConfig2(
    val visible: Boolean = true,
    val algorithm: Algorithm = Algorithm.SIMPLE,
    val standardized: Boolean = false,
    val spaceDamageEnabled: Boolean = false,
    val spaceDamageRate: Double = 1.0,
) {
    /**
     * Prints as SegmentConfig, not SegmentConfig2; new properties must be added here by hand.
     */
    override fun toString(): String =
        "SegmentConfig(visible=$visible, algorithm=$algorithm, standardized=$standardized" +
            ", spaceDamageEnabled=$spaceDamageEnabled, spaceDamageRate=$spaceDamageRate)"
}
