/*
 * Inserts or replaces one MarketData in a list sorted by a string key, and returns a new list with
 * the first changed index. With useSeries set, each write goes through ChanMarketSeries.
 */
package app.chan.client.util

import app.chan.client.chart.model.MarketData

object ChanMarketUpdater {
fun appendMarket(
  list: List<MarketData>,
  data: MarketData,
  replaceLast: Boolean,
  useSeries: Boolean,
): List<MarketData> {
  if (!useSeries) {
    val next = list.toMutableList()
    if (replaceLast) next[next.lastIndex] = data else next += data
    return next
  }

  val series = ChanMarketSeries.from(list)
  return if (replaceLast) series.replace(series.lastIndex, data) else series.append(data)
}

fun applyMarketUpdate(
  list: List<MarketData>,
  data: MarketData,
  useSeries: Boolean,
  keyOf: (MarketData) -> String,
): ChanMarketUpdate {
  val key = keyOf(data)
  var low = 0
  var high = list.size
  val index = when {
    list.isEmpty() -> 0
    // These fast paths skip the search when the key is newer than the last entry's key or equal to
    // it.
    key > keyOf(list.last()) -> list.size
    key == keyOf(list.last()) -> list.lastIndex
    else -> {
      // Lower-bound search: with keys a and c and a new key of b, the loop ends at low=1, which is
      // the insert slot.
      while (low < high) {
        val mid = (low + high) / 2
        if (keyOf(list[mid]) < key) low = mid + 1 else high = mid
      }
      low
    }
  }
  val exists = index < list.size && keyOf(list[index]) == key
  // When the key matches and the values are equal, the input list comes back unchanged with
  // MAX_VALUE.
  if (exists && list[index].values == data.values) {
    return ChanMarketUpdate(list, Integer.MAX_VALUE)
  }
  val next = when {
    index == list.size -> appendMarket(list, data, replaceLast = false, useSeries = useSeries)

    exists && useSeries -> ChanMarketSeries.from(list).replace(index, data)

    exists -> list.toMutableList().also { it[index] = data }
    else -> list.toMutableList().also { it.add(index, data) }
      .let { if (useSeries) ChanMarketSeries.from(it) else it }
  }
  return ChanMarketUpdate(next, index)
}
}
