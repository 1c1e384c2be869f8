package app.chan.client.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import dzx.chan.client.constant.Preferences2
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.UpCandleStyle
import dzx.chan.client.enum.SystemTheme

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

    /** The theme every AppTheme shows; the settings' 外观 page sets it with Preferences2. */
    val theme: MutableState<SystemTheme> by lazy { mutableStateOf(Preferences2.getTheme()) }

    private fun createMarketColorModeState(): MutableState<MarketColorMode> =
        mutableStateOf(Preferences2.marketColorMode)

    private fun createUpCandleStyleState(): MutableState<UpCandleStyle> =
        mutableStateOf(Preferences2.upCandleStyle)
}

/** Chart colours of the current theme: red-up or green-up. */
val MaterialTheme.marketColorMode: MarketColorMode
    @Composable get() = ChartDisplayState.marketColorMode.value

/** Hollow or solid up candles. */
val MaterialTheme.upCandleStyle: UpCandleStyle
    @Composable get() = ChartDisplayState.upCandleStyle.value

/** Whether the app is dark, as AppTheme decided it; light outside an AppTheme. */
val LocalDarkOverride: ProvidableCompositionLocal<State<Boolean>> = compositionLocalOf { mutableStateOf(false) }

/** The main window reads the same dark-mode state under this name. */
val LocalDesktopDarkMode: ProvidableCompositionLocal<State<Boolean>>
    get() = LocalDarkOverride

/**
 * Material theme of every window: dark or light from Preferences2's theme, where Unknown follows
 * the system. The content sits on [backgroundColor] (transparent windows pass Color.Transparent).
 */
@Composable
fun AppTheme(backgroundColor: Color, content: @Composable () -> Unit) {
    val theme = ChartDisplayState.theme.value
    val darkMode = rememberUpdatedState(
        when (theme) {
            SystemTheme.Dark -> true
            SystemTheme.Light -> false
            SystemTheme.Unknown -> isSystemInDarkTheme()
        }
    )
    CompositionLocalProvider(LocalDarkOverride provides darkMode) {
        MaterialTheme(colorScheme = if (darkMode.value) darkColorScheme() else lightColorScheme()) {
            Surface(color = backgroundColor, contentColor = MaterialTheme.colorScheme.onBackground, content = content)
        }
    }
}
