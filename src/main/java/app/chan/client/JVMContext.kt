/*
 * Carries the desktop window, its state, drag handler and the exit-for-upgrade callback as one
 * value.
 */
package app.chan.client

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowState
import dzx.chan.client.win.WindowDragger

data class JVMContext(
    private val composeWindow: ComposeWindow,
    val windowState: WindowState,
    val dragHandler : WindowDragger,
    val exitForUpgrade: () -> Unit
)
