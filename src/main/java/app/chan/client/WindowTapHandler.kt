/*
 * Toggles the window placement on double-tap: a floating window becomes maximized, and any other
 * placement returns to floating. No other tap is handled.
 */
package app.chan.client

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

internal class WindowTapHandler(
    private val state: WindowState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = {
                state.placement = when (state.placement) {
                    WindowPlacement.Floating -> WindowPlacement.Maximized
                    else -> WindowPlacement.Floating
                }
            },
        )
    }
}
