/*
 * Presents two lists, each sorted ascending by keyFunction, as one merged read-only list without
 * copying either; on equal keys, elements of first come before those of second.
 */
package chan.kernel

import kotlin.collections.AbstractList

class MergedSortedList<T>(
    private val first: List<T>,
    private val second: List<T>,
    private val keyFunction: (T) -> Int,
) : AbstractList<T>() {

    override val size: Int
        get() = first.size + second.size

    override fun get(index: Int): T {
        require(index in 0 until size)
        // Binary search for how many of the first (index + 1) merged elements come from [first].
        val rank = index + 1
        // These bounds keep both counts within their lists: with rank 3 and second.size 2, at
        // least 1 element must come from first.
        var lower = maxOf(0, rank - second.size)
        var upper = minOf(rank, first.size)
        while (lower <= upper) {
            val firstCount = (lower + upper) / 2
            val secondCount = rank - firstCount

            // A split is valid when the last key taken from first is <= the next key in second,
            // and the last key taken from second is < the next key in first.
            if (firstCount > 0 && secondCount < second.size) {
                val lastFirst = first[firstCount - 1]
                val firstSecond = second[secondCount]
                if (keyFunction(lastFirst) > keyFunction(firstSecond)) {
                    upper = firstCount - 1
                    continue
                }
            }

            if (secondCount > 0 && firstCount < first.size) {
                val lastSecond = second[secondCount - 1]
                val firstFirst = first[firstCount]
                if (keyFunction(lastSecond) >= keyFunction(firstFirst)) {
                    lower = firstCount + 1
                    continue
                }
            }

            // The larger of the two last taken elements ends the prefix, or second's on a tie:
            // with first keys [1,3], second keys [2,3] and index 2, this returns first's 3.
            return when {
                firstCount == 0 -> second[secondCount - 1]
                secondCount == 0 -> first[firstCount - 1]
                else -> {
                    val lastFirst = first[firstCount - 1]
                    val lastSecond = second[secondCount - 1]
                    if (keyFunction(lastFirst) > keyFunction(lastSecond)) lastFirst else lastSecond
                }
            }
        }

        error("有序信号列表违反排序约定")
    }
}
