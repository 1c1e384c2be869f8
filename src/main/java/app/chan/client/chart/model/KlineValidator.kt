package app.chan.client.chart.model

import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.chart.enum.KlineFreq

object KlineValidator {
/**
 * Checks that [primary] and [secondary] hold exactly the latest bars of [response] (all of
 * them, or only the last [limit]) with matching times and values, and that the finalized
 * bars are in strictly ascending time order.
 */
internal fun isConsistent(
    response: KlineResponse,
    freq: KlineFreq,
    primary: List<MarketData>,
    secondary: List<MarketData> = primary,
    limit: Int? = null
): Boolean {
    // A limit of zero or less never matches.
    if (limit != null && limit <= 0) return false

    val finalized = response.finalizedBars
    val current = response.currentBar
    val currentTime = current?.getDateTime(freq)
    val latestFinalizedTime = finalized.lastOrNull()?.getDateTime(freq)
    // A current bar older than the last finalized bar is rejected outright.
    if (currentTime != null && latestFinalizedTime != null &&
        currentTime < latestFinalizedTime
    ) {
        return false
    }

    // A current bar with the same time as the last finalized bar takes that bar's place.
    val currentExtendsFinalized =
        currentTime != null && currentTime == latestFinalizedTime
    // With 10 finalized bars and a current bar at a later time this is 11; with limit 3, the first
    // 8 are skipped and primary must hold 3.
    val snapshotSize = finalized.size + (if (current != null && !currentExtendsFinalized) 1 else 0)
    val expectedSize = limit?.let { (snapshotSize - it).coerceAtLeast(0) } ?: 0
    if (snapshotSize == 0 || primary.size != snapshotSize - expectedSize) return false
    if (secondary.size != primary.size) return false

    var previousTime: String? = null
    var visiblePrimaryIndex = 0
    var visibleSecondaryIndex = 0

    for (index in 0 until snapshotSize) {
        val finalizedBar = finalized.getOrNull(index)
        val finalizedTime = finalizedBar?.getDateTime(freq)
        // Order is checked across all finalized bars, including skipped ones; the current bar is
        // not part of it.
        if (finalizedTime != null) {
            previousTime?.let { last ->
                if (finalizedTime <= last) return false
            }
            previousTime = finalizedTime
        }

        val element = when {
            current != null && index == snapshotSize - 1 -> current
            finalizedBar != null -> finalizedBar
            else -> return false
        }
        if (index < expectedSize) continue
        val elementTime = if (element === current) currentTime!! else finalizedTime!!
        val primaryElement = primary[visiblePrimaryIndex++]
        if (
            primaryElement.time != elementTime ||
            primaryElement.values != element.values
        ) {
            return false
        }
        // With the default secondary, both lists are the same object, so the second comparison is
        // skipped.
        if (secondary !== primary) {
            val secondaryElement = secondary[visibleSecondaryIndex++]
            if (
                secondaryElement.time != elementTime ||
                secondaryElement.values != element.values
            ) {
                return false
            }
        }
    }

    return true
}
}
