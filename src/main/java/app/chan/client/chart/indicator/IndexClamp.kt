package app.chan.client.chart.indicator

/**
 * 把索引夹到 [0, size-1] 内：null 或越界（含负数）时取 size-1。
 * size<=0 返回 null。
 */
fun clampIndex(
    size: Int,
    index: Int?
): Int? {
    // Checked first so that size - 1 can never return -1.
    if (size <= 0) return null
    return when {
        index != null && index in 0 until size -> index
        else -> size - 1
    }
}
