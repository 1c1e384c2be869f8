/*
 * Declares composition locals for a window controller and a window state whose default factories
 * throw IllegalStateException, so reading either without a provided value fails at runtime.
 * isWindowFocused reports focus from LocalWindowInfo.
 */
package dzx.chan.client.win

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.window.WindowState

private interface WindowController

/**
 * The default factory runs only when the local is read with nothing provided.
 */
private val LocalWindowController = compositionLocalOf<WindowController> { defaultWindowController() }

private val LocalWindowState = compositionLocalOf<WindowState> { defaultWindowState() }

@Composable
fun isWindowFocused(): Boolean = LocalWindowInfo.current.isWindowFocused

private fun defaultWindowController(): WindowController {
  error("window controller not provided")
}

private fun defaultWindowState(): WindowState {
  error("window controller not provided")
}
