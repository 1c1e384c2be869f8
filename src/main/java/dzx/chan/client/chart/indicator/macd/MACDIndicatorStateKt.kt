package dzx.chan.client.chart.indicator.macd

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.chan.client.chart.model.MarketData

/**
 * Remembers a [MACDIndicatorState] instance across recompositions, re-creating only
 * when the input parameters change.
 *
 * @param markets The list of market data to display.
 * @param warmupMarkets Data preceding [markets], used only to warm up the calculation.
 * @param resetAtSessionStart When `true`, MACD is computed with the seeded variant over
 *   [markets] only, ignoring [warmupMarkets].
 * @param difPeriod Short-term EMA period for DIF (default 12).
 * @param deaPeriod Long-term EMA period for DEA (default 26).
 * @param macdPeriod Signal-line EMA period (default 9).
 */
@Composable
fun rememberMACDIndicatorState(
  markets: List<MarketData> = emptyList(),
  warmupMarkets: List<MarketData> = emptyList(),
  resetAtSessionStart: Boolean = false,
  difPeriod: Int = 12,
  deaPeriod: Int = 26,
  macdPeriod: Int = 9,
): MACDIndicatorState =
  remember(markets, warmupMarkets, resetAtSessionStart, difPeriod, deaPeriod, macdPeriod) {
    // Keys are compared with equals, so a change to any input creates a fresh state. That discards
    // the computed MACD, the min/max cache and the stored size.
    MACDIndicatorState(markets, warmupMarkets, resetAtSessionStart, difPeriod, deaPeriod, macdPeriod)
  }
