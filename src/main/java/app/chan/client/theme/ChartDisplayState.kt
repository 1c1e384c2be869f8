package app.chan.client.theme

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import dzx.chan.client.constant.Preferences2
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.UpCandleStyle

internal object ChartDisplayState {
    /**
     * Lazy, so Preferences2 is first read on first access. Afterwards every caller shares this
     * state and the preference is not re-read.
     */
    private val marketColorModeState by lazy { createMarketColorModeState() }
    private val upCandleStyleState by lazy { createUpCandleStyleState() }

    val marketColorMode: MutableState<MarketColorMode>
        get() = marketColorModeState

    val upCandleStyle: MutableState<UpCandleStyle>
        get() = upCandleStyleState

    private fun createMarketColorModeState(): MutableState<MarketColorMode> =
        mutableStateOf(Preferences2.instance.marketColorMode)

    private fun createUpCandleStyleState(): MutableState<UpCandleStyle> =
        mutableStateOf(Preferences2.instance.upCandleStyle)
}
