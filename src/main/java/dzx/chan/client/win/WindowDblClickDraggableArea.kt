/*
 * Wraps content in a box whose presses start a window drag and whose double taps ask for a
 * maximize toggle. By default the toggle flips the given WindowState's placement.
 */
package dzx.chan.client.win

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState

@Composable
fun WindowScope.WindowDblClickDraggableArea(
    state: WindowState,
    modifier: Modifier = Modifier,
    onRequestToggleMaximize: (() -> Unit)? = { toggleMaximize(state) },
    content: @Composable () -> Unit = {}
) {
    // One WindowDragger per composition, bound to this scope's window.
    val dragger = remember { WindowDragger(window) }
    val pointerInputEventHandler = remember(onRequestToggleMaximize, dragger) {
        PointerInputEventHandler {
            // Each press starts a drag, including both presses of a double tap, so double-clicking
            // still begins a drag as well as toggling.
            detectTapGestures(
                onDoubleTap = {
                    onRequestToggleMaximize?.invoke()
                },
                onPress = {
                    dragger.startDrag()
                },
            )
        }
    }
    Box(modifier = modifier.pointerInput(key1 = Unit, block = pointerInputEventHandler), content = { content() })
}

/**
 * Maximized becomes Floating; any other placement, Fullscreen included, becomes Maximized.
 */
private fun toggleMaximize(state: WindowState) {
    state.placement =
        if (state.placement == WindowPlacement.Maximized) {
            WindowPlacement.Floating
        } else {
            WindowPlacement.Maximized
        }
}
