/*
 * Carries applyMarketUpdate's resulting list and first changed index, where MAX_VALUE means
 * nothing changed.
 */
package app.chan.client.util

import app.chan.client.chart.model.MarketData

data class ChanMarketUpdate(
  val markets: List<MarketData>,
  val changedFrom: Int,
)
