/*
 * Total volume over an inclusive bar count; for example, 600 over 3 bars averages 200.
 */
package chan.kernel

data class SegmentDivergenceVolume(val bars: Int, val total: Double) {
    fun average(): Double = total / bars
}
