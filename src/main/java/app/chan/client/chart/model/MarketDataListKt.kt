package app.chan.client.chart.model

internal fun List<MarketData>.sameMarketData(other: List<MarketData>): Boolean {
    // The same instance is equal without comparing elements.
    return if (this === other) {
        true
    } else {
        size == other.size && indices.all { i -> this[i].time == other[i].time && this[i].values == other[i].values }
    }
}

/**
 * Adds the points of [latestForChan] whose values differ from [updatedData] to [currentData],
 * keeping one point per time, sorted by time.
 */
internal fun mergeUpdates(
    currentData: List<MarketData>,
    updatedData: List<MarketData>,
    latestForChan: List<MarketData>,
): List<MarketData> {
    // The same instance means no point can differ.
    if (updatedData === latestForChan) {
        return currentData
    }

    val currentByTime = updatedData.associateBy { it.time }
    // A point with no entry at its time in updatedData counts as changed.
    val changedPoints = latestForChan.filter { point -> currentByTime[point.time]?.values != point.values }
    if (changedPoints.isEmpty()) {
        return currentData
    }

    // Changed points come last, so associateBy keeps them over current points at the same time.
    val merged = currentData + changedPoints
    return merged
        .associateBy { it.time }
        .values
        .sortedBy { it.time }
}
