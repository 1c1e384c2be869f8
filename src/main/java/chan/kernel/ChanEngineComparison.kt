/*
 * Holds an equality flag and a list of textual differences.
 */
package chan.kernel

data class ChanEngineComparison(val equal: Boolean, val differences: List<String>)
