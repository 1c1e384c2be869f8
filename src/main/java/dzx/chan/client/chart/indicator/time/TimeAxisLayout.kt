/*
 * Places time-axis labels without overlap and shortens date-time strings for display. layoutLabels
 * works on x positions within totalWidth. formatTimeLabel compares each label with the previous
 * one to choose its text.
 */
package dzx.chan.client.chart.indicator.time

object TimeAxisLayout {
fun layoutLabels(labels: List<TimeAxisLabel>, totalWidth: Float, minGap: Float): List<TimeAxisLabel> {
    if (totalWidth <= 0f) return emptyList()
    val positioned = labels
        .filter { it.width > 0f && it.width <= totalWidth && it.anchor >= 0f && it.anchor <= totalWidth }
        .sortedBy { it.anchor }
        .map { label ->
            val left = (label.anchor - label.width / 2f).coerceIn(0f, totalWidth - label.width)
            label.copy(left = left)
        }
    val result = mutableListOf<TimeAxisLabel>()
    positioned.forEachIndexed { index, label ->
        if (index == positioned.lastIndex) {
            // Earlier labels that crowd the final one are removed, so the final label is always
            // kept.
            while (result.isNotEmpty() && result.last().left + result.last().width + minGap > label.left) {
                result.removeAt(result.lastIndex)
            }
        }
        if (result.isEmpty() || result.last().left + result.last().width + minGap <= label.left) {
            result += label
        }
    }
    return result
}

fun formatTimeLabel(current: String, previous: String, forceFull: Boolean): String {
    if (current.length < 10) {
        return current
    }
    val shouldShowFullDate = forceFull || current.take(4) != previous.take(4)
    // Matching first ten characters show characters 11 to 15; otherwise characters 5 to 9 are
    // shown.
    return if (shouldShowFullDate) {
        current.take(10)
    } else if (current.take(10) == previous.take(10) && current.length >= 16) {
        current.substring(11, 16)
    } else {
        current.substring(5, 10)
    }
}
}
