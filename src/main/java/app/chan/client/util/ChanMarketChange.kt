/*
 * Pairs a list of MarketData entries with a starting index.
 */
package app.chan.client.util

import app.chan.client.chart.model.MarketData

data class ChanMarketChange(
  val previous: List<MarketData>,
  val fromIndex: Int,
)
