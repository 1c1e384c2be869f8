/*
 * Holds a high/low range with a validity flag and optional source indices for its start, end, high
 * and low; toString prints it as ChanMarketData.
 */
package chan.kernel

data class ChanMarketData2(
    val high: Double,
    val low: Double,
    val isValid: Boolean = true,
    val startSourceIndex: Int? = null,
    val endSourceIndex: Int? = null,
    val highSourceIndex: Int? = null,
    val lowSourceIndex: Int? = null,
) {
    override fun toString(): String =
        "ChanMarketData(high=$high, low=$low, isValid=$isValid, startSourceIndex=$startSourceIndex" +
            ", endSourceIndex=$endSourceIndex, highSourceIndex=$highSourceIndex, lowSourceIndex=$lowSourceIndex)"
}
