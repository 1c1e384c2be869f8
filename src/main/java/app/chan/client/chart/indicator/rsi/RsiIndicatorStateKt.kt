/*
 * Remembers an RsiIndicatorState keyed on all five inputs. Changing any of them builds a new
 * instance, with a freshly computed RSI series and an empty range cache.
 */
package app.chan.client.chart.indicator.rsi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.chan.client.chart.model.MarketData

@Composable
fun rememberRSIIndicatorState(
    markets: List<MarketData> = emptyList(),
    warmupMarkets: List<MarketData> = emptyList(),
    rsi1Period: Int = 6,
    rsi2Period: Int = 12,
    rsi3Period: Int = 24
): RsiIndicatorState = remember(markets, warmupMarkets, rsi1Period, rsi2Period, rsi3Period) {
    RsiIndicatorState(markets, warmupMarkets, rsi1Period, rsi2Period, rsi3Period)
}
