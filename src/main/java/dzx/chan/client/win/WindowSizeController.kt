/*
 * Draws custom title-bar buttons that close, minimize and resize a desktop window, picking a
 * layout from the detected operating system. WindowSizeController chooses MacController on macOS
 * and WindowsController otherwise; LinuxController just delegates to the Windows layout. Each
 * button is a clickable Box that either writes to the shared WindowState (isMinimized, placement)
 * or dispatches a closing event to the AWT Window. Inside each Box, a WindowSizeControllerIcon
 * swaps between a normal and a hover image. The icons read state.placement during composition, so
 * the maximize or restore image follows placement changes made by these buttons or from elsewhere.
 */
package dzx.chan.client.win

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

import pellania.composeapp.generated.resources.Res
import pellania.composeapp.generated.resources.mac_close_32
import pellania.composeapp.generated.resources.mac_close_hov_32
import pellania.composeapp.generated.resources.mac_maximize_32
import pellania.composeapp.generated.resources.mac_maximize_hov_32
import pellania.composeapp.generated.resources.mac_minimize_32
import pellania.composeapp.generated.resources.mac_minimize_hov_32
import pellania.composeapp.generated.resources.mac_restore_hov_32
import pellania.composeapp.generated.resources.windows_close_32
import pellania.composeapp.generated.resources.windows_maximize_32
import pellania.composeapp.generated.resources.windows_minimize_32
import pellania.composeapp.generated.resources.windows_restore_32

import dzx.chan.client.enum.DesktopOsType

import java.awt.Window
import java.awt.event.WindowEvent

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.imageResource

/**
 * Shows one button image that switches to the hovered drawable while the pointer is over it.
 * onPointerEvent needs the experimental opt-in. Hover state lives in a remembered flag local to
 * this call site, so each icon tracks its own hover independently.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun WindowSizeControllerIcon(resource: DrawableResource, resourceHovered: DrawableResource, contentDescription: String?) {
    val isHovered = remember { mutableStateOf(false) }
    // Both branches load through imageResource, so passing the same drawable twice, as the Windows
    // buttons do, gives an icon that does not change on hover.
    val imageResource = if (isHovered.value) imageResource(resourceHovered) else imageResource(resource)
    Image(
        imageResource,
        contentDescription = contentDescription,
        modifier = Modifier.onPointerEvent(
            PointerEventType.Enter, onEvent = {
                isHovered.value = true
            }).onPointerEvent(
            PointerEventType.Exit, onEvent = {
                isHovered.value = false
            })
    )
}

@Composable
fun MacController(window: Window, state: WindowState, modifier: Modifier = Modifier, onRequestFullscreen: (() -> Unit)? = null){
    // This scope is tied to this composable and is used only for the delayed placement change in
    // the third button.
    val scope = rememberCoroutineScope()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(22.dp).padding(horizontal = 4.dp).clip(CircleShape).clickable {
                // Dispatching WINDOW_CLOSING sends the close through the window's normal close
                // handling, so its listeners run as they would for a system close, rather than the
                // window being disposed here.
                window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING))
            },
            contentAlignment = Alignment.Center
        ) {
            WindowSizeControllerIcon(Res.drawable.mac_close_32, Res.drawable.mac_close_hov_32, "关闭窗口")
        }

        Box(
            modifier = Modifier.size(22.dp).padding(horizontal = 4.dp).clip(CircleShape).clickable {
                state.isMinimized = true
            },
            contentAlignment = Alignment.Center
        ) {
            WindowSizeControllerIcon(Res.drawable.mac_minimize_32, Res.drawable.mac_minimize_hov_32, "最小化窗口")
        }

        Box(
            modifier = Modifier.size(22.dp).padding(horizontal = 4.dp).clip(CircleShape).clickable {
                // When a caller supplies onRequestFullscreen, it replaces the placement cycle
                // below entirely and the state is not touched here.
                if (onRequestFullscreen != null) {
                    onRequestFullscreen()
                    return@clickable
                }

                // Placement cycles Fullscreen to Floating, Maximized to Fullscreen, and anything
                // else through Fullscreen to Maximized. For example, starting Floating, one click
                // sets Fullscreen and 10 ms later Maximized; the next click goes to Fullscreen,
                // and the one after that back to Floating.
                if (state.placement == WindowPlacement.Fullscreen) {
                    state.placement = WindowPlacement.Floating
                } else if (state.placement == WindowPlacement.Maximized) {
                    state.placement = WindowPlacement.Fullscreen
                } else {
                    // Enter fullscreen first, then switch to maximized after a short delay
                    state.placement = WindowPlacement.Fullscreen
                    // launch returns at once, so the click handler finishes. If this composable
                    // leaves composition before the delay ends, the scope is cancelled and
                    // placement stays Fullscreen.
                    scope.launch {
                        delay(10.milliseconds)
                        state.placement = WindowPlacement.Maximized
                    }
                }
            },
            contentAlignment = Alignment.Center
        ) {
            // Only Fullscreen shows the restore hover image, which matches the branch above where
            // a click from Fullscreen returns to Floating.
            if (state.placement == WindowPlacement.Fullscreen) {
                WindowSizeControllerIcon(Res.drawable.mac_maximize_32, Res.drawable.mac_restore_hov_32, "恢复窗口")
            } else {
                WindowSizeControllerIcon(Res.drawable.mac_maximize_32, Res.drawable.mac_maximize_hov_32, "全屏窗口")
            }
        }
    }
}

/**
 * Lays out the Windows-style minimize, maximize or restore, and close buttons from left to right.
 * Unlike the macOS row, these boxes are not clipped, so the click indication is square.
 */
@Composable
fun WindowsController(window: Window, state: WindowState, modifier: Modifier = Modifier){
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(22.dp).padding(horizontal = 4.dp).clickable {
                state.isMinimized = true
            },
            contentAlignment = Alignment.Center
        ) {
            WindowSizeControllerIcon(Res.drawable.windows_minimize_32, Res.drawable.windows_minimize_32, "最小化窗口")
        }

        Box(
            modifier = Modifier.size(22.dp).padding(horizontal = 4.dp).clickable {
                // Toggles only between Maximized and Floating, so a window put into Fullscreen
                // elsewhere becomes Maximized on click.
                if (state.placement == WindowPlacement.Maximized) {
                    state.placement = WindowPlacement.Floating
                } else {
                    state.placement = WindowPlacement.Maximized
                }
            },
            contentAlignment = Alignment.Center
        ) {
            if (state.placement == WindowPlacement.Maximized) {
                WindowSizeControllerIcon(Res.drawable.windows_restore_32, Res.drawable.windows_restore_32, "恢复窗口")
            } else {
                WindowSizeControllerIcon(Res.drawable.windows_maximize_32, Res.drawable.windows_maximize_32, "最大化窗口")
            }
        }

        Box(
            modifier = Modifier.size(22.dp).padding(horizontal = 4.dp).clickable {
                window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING))
            },
            contentAlignment = Alignment.Center
        ) {
            WindowSizeControllerIcon(Res.drawable.windows_close_32, Res.drawable.windows_close_32, "关闭窗口")
        }
    }
}

/**
 * Reuses the Windows button layout unchanged.
 */
@Composable
fun LinuxController(window: Window, state: WindowState, modifier: Modifier = Modifier){
    WindowsController(window, state, modifier)
}

/**
 * The default modifier pads the row 4 dp horizontally and 12 dp vertically, and passing any
 * modifier replaces that padding entirely. onRequestFullscreen only reaches the macOS row.
 */
@Composable
fun WindowSizeController(window: Window, state: WindowState, modifier: Modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp), onRequestFullscreen: (() -> Unit)? = null) {
    when(DesktopOsType.Companion.current){
        DesktopOsType.MacOS -> MacController(window, state, modifier, onRequestFullscreen)
        DesktopOsType.Windows -> WindowsController(window, state, modifier)
        DesktopOsType.Linux -> LinuxController(window, state, modifier)
        // Unknown systems fall back to the Windows layout.
        DesktopOsType.Unknown -> WindowsController(window, state, modifier)
    }
}
