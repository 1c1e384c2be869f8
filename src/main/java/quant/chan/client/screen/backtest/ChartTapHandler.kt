/*
 * Pointer handler for the chart that detects taps: a press calls onStart on the session host, and
 * a double tap calls onStop.
 */
package quant.chan.client.screen.backtest

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import app.chan.client.util.SessionStore

internal val ChartTapHandler = PointerInputEventHandler {
    detectTapGestures(
        onDoubleTap = { SessionStore.host.onStop() },
        onPress = { SessionStore.host.onStart() },
    )
}
