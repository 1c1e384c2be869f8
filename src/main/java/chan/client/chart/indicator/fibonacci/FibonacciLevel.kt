/*
 * Retracement ratios with display labels, declared in ascending order, plus the two level lists
 * the calculations choose between.
 */
package chan.client.chart.indicator.fibonacci

enum class FibonacciLevel(val ratio: Double, val label: String) {
    ZERO(0.0, "0%"),
    LEVEL_23_6(0.236, "23.6%"),
    LEVEL_38_2(0.382, "38.2%"),
    LEVEL_50(0.5, "50%"),
    LEVEL_61_8(0.618, "61.8%"),
    LEVEL_78_6(0.786, "78.6%"),
    ONE_HUNDRED(1.0, "100%"),
    LEVEL_123_6(1.236, "123.6%"),
    LEVEL_138_2(1.382, "138.2%"),
    LEVEL_150(1.5, "150%"),
    LEVEL_161_8(1.618, "161.8%"),
    LEVEL_178_6(1.786, "178.6%"),
    TWO_HUNDRED(2.0, "200%");

    companion object {
        /**
         * The base list runs from ZERO through ONE_HUNDRED in declaration order; the extended list
         * adds every ratio above 1.0, up to 200%.
         */
        val baseLevels: List<FibonacciLevel> = entries.filter { it.ratio <= 1.0 }
        val extendedLevels: List<FibonacciLevel> = entries.toList()
    }
}
