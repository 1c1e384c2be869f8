/*
 * Shows one monitor window per key as an undecorated, transparent desktop window whose position
 * and size are restored from preferences keyed by account and window key, and saved again before a
 * fullscreen toggle or on close. A FullscreenController built over the AWT window drives
 * fullscreen, and every request for it goes through the one local toggle function. Those requests
 * come from the key handler, the title area's double click, the size controls and the content's
 * fullscreen action. The switching flag and controller.transitioning keep toggles from overlapping
 * and switch off the resize border during fullscreen. Failures appear as an error text over the
 * bottom-left corner.
 */
package app.chan.client.monitor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowDecoration
import androidx.compose.ui.window.WindowDecorationDefaults
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import app.chan.client.GlobalViewModel
import dzx.chan.client.enum.DesktopOsType
import app.chan.client.theme.AppTheme
import app.chan.client.util.Prefs
import dzx.chan.client.win.WindowSizeController
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

@Composable
fun MonitorDesktopWindow(windowKey: String) {
    // The account is read once for the life of this composition, so a later account change does
    // not move this window to another preferences key; e.g. account "a" and key "k" give keys such
    // as "monitor.window.a.k.x".
    val account = remember { GlobalViewModel.instance.stateFlow.value.account }
    val boundsKey = "monitor.window.$account.$windowKey"
    val windowState = rememberWindowState(
        width = Prefs.instance.getInt2("$boundsKey.width", 1280).dp,
        height = Prefs.instance.getInt2("$boundsKey.height", 850).dp,
        position = remember(boundsKey) {
            val x = Prefs.instance.getInt2("$boundsKey.x", 80)
            val y = Prefs.instance.getInt2("$boundsKey.y", 80)
            val bounds = Rectangle(x, y, Prefs.instance.getInt2("$boundsKey.width", 1280), Prefs.instance.getInt2("$boundsKey.height", 850))
            // Saved bounds are used only if they overlap some screen; e.g. a saved x of 3000 with
            // one 1920-wide screen gives a rectangle past its right edge, so the window falls back
            // to (80, 80).
            val visible = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
                .any { it.defaultConfiguration.bounds.intersects(bounds) }
            if (visible) WindowPosition.Absolute(x.dp, y.dp) else WindowPosition.Absolute(80.dp, 80.dp)
        },
    )
    val title = remember { mutableStateOf("实时盯盘") }
    val error = remember { mutableStateOf<String?>(null) }
    // Held outside the Window content so the decoration argument can read the thickness chosen
    // inside it.
    val thickness = remember { mutableStateOf(WindowDecorationDefaults.ResizerThickness) }
    val switching = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val keyHandler = remember { FullscreenKeyHandler() }
    Window(
        onCloseRequest = { MonitorSelection.removeSelectedItem(windowKey) },
        state = windowState,
        title = title.value,
        transparent = true,
        decoration = WindowDecoration.Undecorated(thickness.value),
        onPreviewKeyEvent = { keyHandler.handleKeyEvent(it, keyHandler.predicate()) },
    ) {
        val window = this.window
        val host = remember(window) { ComposeMonitorFullscreenWindow(window) }
        val controller = remember(window) { FullscreenController(windowState, host) }
        val fullscreenReserveHeight = 0.dp
        val resizerThickness = when {
            // 全屏或全屏过渡期间关闭窗口边缘的调整大小区域。
            controller.fullscreen || controller.transitioning -> fullscreenReserveHeight
            else -> WindowDecorationDefaults.ResizerThickness
        }
        // Written to the outer state after composition, which recomposes Window with the new
        // border; in fullscreen or mid-transition this sets it to 0.dp.
        SideEffect { thickness.value = resizerThickness }
        fun toggle() {
            // Drops a request while an earlier toggle is still running or the controller is
            // mid-transition, so repeated clicks or keys cannot start overlapping switches.
            if (switching.value || controller.transitioning) return
            // 仅在非全屏的 Floating 态保存窗口位置和尺寸。
            if (!controller.fullscreen && windowState.placement == WindowPlacement.Floating) {
                Prefs.instance.setInt("$boundsKey.x", window.x)
                Prefs.instance.setInt("$boundsKey.y", window.y)
                Prefs.instance.setInt("$boundsKey.width", window.width)
                Prefs.instance.setInt("$boundsKey.height", window.height)
            }
            // Set before launching so the guard above takes effect at once rather than when the
            // coroutine starts; the finally block always clears it.
            switching.value = true
            // Runs on the Swing dispatcher because the controller works on the AWT window.
            scope.launch(Dispatchers.Swing) {
                error.value = null
                try {
                    controller.toggleFullscreen()
                } catch (e: CancellationException) {
                    // Only a timeout becomes a visible error; plain cancellation, such as the
                    // scope ending when the window leaves composition, is rethrown so the
                    // coroutine still cancels.
                    if (e is TimeoutCancellationException) {
                        error.value = "全屏切换未完成，请关闭后重新打开此盯盘"
                    } else {
                        throw e
                    }
                } catch (e: Exception) {
                    error.value = "全屏切换失败：${e.message}"
                } finally {
                    switching.value = false
                }
            }
        }

        LaunchedEffect(host) {
            // Covers the window becoming Floating by other means while the controller still
            // reports fullscreen: when both the emitted and the current host placement are
            // Floating and no switch is pending, toggle() runs so the controller follows the
            // window.
            host.collectPlacements { placement ->
                if (
                    placement == WindowPlacement.Floating &&
                    host.placement == WindowPlacement.Floating &&
                    controller.fullscreen &&
                    !controller.transitioning &&
                    !switching.value
                ) {
                    toggle()
                }
            }
        }

        DisposableEffect(window) {
            openWindows[windowKey] = window
            // Wires the key handler to this window's toggle and fullscreen flag; onDispose resets
            // both so key events after close no longer call into this window.
            keyHandler.callback = { toggle() }
            keyHandler.predicate = { controller.fullscreen }
            onDispose {
                keyHandler.callback = null
                keyHandler.predicate = { false }
                host.releaseTransitionEvents()
                openWindows.remove(windowKey)
                // Same save rule as toggle(), with an extra check that no transition is running,
                // so bounds taken mid-transition are not stored.
                if (windowState.placement == WindowPlacement.Floating && !controller.fullscreen && !controller.transitioning) {
                    Prefs.instance.setInt("$boundsKey.x", window.x)
                    Prefs.instance.setInt("$boundsKey.y", window.y)
                    Prefs.instance.setInt("$boundsKey.width", window.width)
                    Prefs.instance.setInt("$boundsKey.height", window.height)
                }
            }
        }
        AppTheme(backgroundColor = Color.Transparent) {
            Box(Modifier.fillMaxSize()) {
                MonitorWindowContent(
                    id = windowKey,
                    fullscreen = controller.fullscreen,
                    onFullscreen = { toggle() },
                    onTitle = { title.value = it },
                    titleLeading = {
                        if (DesktopOsType.current == DesktopOsType.MacOS) {
                            WindowSizeController(window, windowState, modifier = Modifier.padding(horizontal = 8.dp)) { toggle() }
                        }
                    },
                    titleTrailing = {
                        if (DesktopOsType.current != DesktopOsType.MacOS) {
                            WindowSizeController(window, windowState, modifier = Modifier.padding(horizontal = 8.dp)) { toggle() }
                        }
                    },
                    titleLabel = { modifier, content ->
                        // 切换进行中或全屏过渡期间禁用「全屏/取消全屏」按钮。
                        MonitorDesktopTitleArea(window, windowState, modifier, enabled = !switching.value && !controller.transitioning, onDoubleClick = { toggle() }, content = { Text(content) })
                    },
                )
                // Stays visible until the next toggle clears it.
                error.value?.let {
                    Surface(Modifier.align(Alignment.BottomStart).padding(12.dp)) {
                        Text(it, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}
