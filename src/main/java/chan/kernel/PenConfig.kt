/*
 * Holds pen display and building options; the space damage rate defaults to 0.618.
 */
package chan.kernel

data class PenConfig(
    val visible: Boolean = true,
    val penType: StrokeMode = StrokeMode.LAX,
    val standardized: Boolean = false,
    val spaceDamageEnabled: Boolean = false,
    val spaceDamageRate: Double = 0.618,
)
