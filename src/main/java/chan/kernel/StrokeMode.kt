/*
 * Decides whether a candle span forms a stroke under one of three modes.
 */
package chan.kernel

enum class StrokeMode(private val label: String, private val minCount: Int) {
    STRICT("旧笔", 5),
    LAX("新笔", 4),
    SIMPLE("简笔", 5);

    fun isStrokeValid(list: List<ChanMarketData2>, start: Int, end: Int): Boolean {
        if (start !in list.indices || end !in list.indices || start > end) return false
        val span = end - start + 1
        // The span is inclusive, so start 3 and end 7 give 5.
        if (span < 5) return false
        if (this == SIMPLE) return true
        // STRICT needs 5 valid candles between the end source slots, and LAX needs 4.
        val firstSlot = list[start].endSourceIndex ?: start
        val lastSlot = list[end].endSourceIndex ?: end
        val validCount = (firstSlot..lastSlot).count { list[it].isValid }
        return validCount >= minCount
    }
}
