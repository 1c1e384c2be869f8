/*
 * Builds the desktop app's Compose tree: a tray icon, the main window, and one extra window per
 * selected monitor item. One LoadingTimeout sequences exit for all of them. The close button only
 * calls show, which makes a confirm dialog visible. The tray's exit item and the callback handed
 * to SessionStore call launchTask directly, and the dialog confirms through retry. While isLoading
 * is true, the main window is hidden, its content is skipped, the tray items are disabled and the
 * monitor windows are removed.
 */
package app.chan.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import pellania.composeapp.generated.resources.Res
import pellania.composeapp.generated.resources.logo_48
import dzx.chan.client.enum.DesktopOsType
import app.chan.client.monitor.MonitorDesktopWindow
import app.chan.client.monitor.MonitorSelection
import app.chan.client.monitor.ShutdownRegistry
import app.chan.client.theme.AppTheme
import dzx.chan.client.userinfo.ConfirmDialog
import app.chan.client.util.LogHolder
import app.chan.client.util.SessionStore
import dzx.chan.client.win.MaximizedBoundsTracker
import dzx.chan.client.win.Platform
import dzx.chan.client.win.WindowDragger
import dzx.chan.client.win.WindowSizes
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import org.jetbrains.compose.resources.painterResource

internal object DesktopApplicationComposables {
    /**
     * Filled on the first read of lambda and returned unchanged afterwards, so every later caller
     * gets the same lambda instance.
     */
    private var cachedLambda: (@Composable (ApplicationScope) -> Unit)? = null
    val lambda: (@Composable (ApplicationScope) -> Unit)
        get() {
            if (cachedLambda == null) {
                cachedLambda = { scope -> AppContent(scope) }
            }
            return cachedLambda!!
        }

    @Composable
    private fun AppContent(scope: ApplicationScope) {
        // Computed once per composition from the default screen's bounds and insets, so a later
        // screen change does not resize the window.
        val windowSize = remember {
            val dev = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
            val config = dev.defaultConfiguration
            WindowSizes.contentSize(config.bounds, Toolkit.getDefaultToolkit().getScreenInsets(config))
        }

        // The window opens centered with the size computed above; rememberWindowState keeps this
        // state across recompositions.
        val windowState = rememberWindowState(
            position = WindowPosition(Alignment.Center),
            width = windowSize.width,
            height = windowSize.height
        )
        val icon = painterResource(Res.drawable.logo_48)

        //监听监测
        val stops by MonitorSelection.selectedItems.collectAsState()
        // Scope tied to this composition; LoadingTimeout below gets it with the Swing dispatcher
        // added, so its coroutines run on the AWT event thread.
        val coroutineScope = rememberCoroutineScope()
        //退出
        val loadingTimeout = remember(coroutineScope) {
            // Remembered per coroutineScope, so its isLoading and isVisible state survive
            // recompositions. The hooks passed in are: stop everything in ShutdownRegistry as the
            // work, clear the monitor selection on start, exit the application on finish, and log
            // a warning on timeout.
            LoadingTimeout(
                scope = CoroutineScope(coroutineScope.coroutineContext + Dispatchers.Swing),
                workFactory = ShutdownRegistry::stopAll,
                onStart = MonitorSelection::clearSelectedItems,
                onFinish = scope::exitApplication,
                onTimeout = { LogHolder.logger("DesktopExit").w { "部分盯盘会话未在退出前完成清理，将由后台租约回收" } }
            )
        }
        // Exit without confirmation, used by the tray's exit item and passed into JVMContext.
        val currentSnapshotRequestExit = loadingTimeout::launchTask
        val currentOs = DesktopOsType.current
        // Together with nativeTrayAvailable this sets drawTitleBar. It is false on macOS and false
        // on Windows with a native tray. Any other case, such as Windows without one or another
        // OS, gives true and an undecorated transparent window.
        val isMac = currentOs == DesktopOsType.MacOS
        //平台环境为windows 且 可以使用原生的TrayIcon
        val nativeTrayAvailable = currentOs == DesktopOsType.Windows && Platform.nativeTrayAvailable
        //启用自绘标题栏
        val drawTitleBar = !isMac && !nativeTrayAvailable
        // Only assigned inside the macOS setup below, so on other platforms
        // FullscreenShortcutHandler finds no window and ignores the shortcut.
        val mainWindowForFullscreen = remember { mutableStateOf<ComposeWindow?>(null) }
        // The close button asks first: show makes the confirm dialog visible instead of exiting.
        val requestMainClose = loadingTimeout::show

        val title = "缠论智解 - V${Environment.current.appVersion}"

        //托盘图标
        scope.Tray(
            icon = icon,
            menu = {
                Item("打开主界面", enabled = !loadingTimeout.isLoading) { windowState.isMinimized = false }
                Item("退出缠论智解", enabled = !loadingTimeout.isLoading, onClick = currentSnapshotRequestExit)
            }
        )

        // Ctrl+Cmd+F 切换全屏
        val fullscreenShortcutHandler = remember(loadingTimeout) {
            // Rebuilt only when loadingTimeout changes; the handler reads the window from
            // mainWindowForFullscreen on every key event.
            FullscreenShortcutHandler(loadingTimeout, mainWindowForFullscreen)
        }

        //主窗口
        Window(
            onCloseRequest = requestMainClose,
            state = windowState,
            visible = !loadingTimeout.isLoading,
            title = title,
            icon = icon,
            undecorated = drawTitleBar,
            //透明窗口
            transparent = drawTitleBar,
            onPreviewKeyEvent = fullscreenShortcutHandler
        ) {
            // While loading, nothing inside the window is composed, so the dialog and the tracker
            // effect below also leave composition.
            if (loadingTimeout.isLoading) return@Window
            //平台工具类
            val dragger = remember { WindowDragger(window) }
            // The setup lambda is remembered on its inputs, so DesktopWindowPlatformInitialization
            // receives the same instance across recompositions.
            DesktopWindowPlatformInitialization(window, remember(isMac, windowState, dragger, currentSnapshotRequestExit) {
                {
                    // macOS only: content extends under a transparent title bar with no title
                    // text, and the window becomes reachable by the fullscreen shortcut.
                    if (isMac) {
                        //在AWT模式下，全尺寸内容视图将使内容视图的高度等于窗口的高度
                        window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
                        //将titleBar的背景调整为透明
                        window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
                        //控制窗口的标题是否需要绘制
                        window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
                        mainWindowForFullscreen.value = window
                    }
                    // Hands the window, its state, the dragger and the unconfirmed exit callback
                    // to SessionStore.
                    SessionStore.setupFrom(
                        JVMContext(
                            window,
                            windowState,
                            dragger,
                            currentSnapshotRequestExit
                        )
                    )
                }
            })
            // Keyed on window and OS; a tracker is started only on macOS and closed when this
            // leaves composition or a key changes.
            DisposableEffect(window, currentOs) {
                val tracker = if (currentOs == DesktopOsType.MacOS) {
                    MaximizedBoundsTracker(window).also { it.start() }
                } else null
                onDispose { tracker?.close() }
            }
            DesktopApp(window, windowState)
            //退出提示
            if (loadingTimeout.isVisible) {
                AppTheme(Color.Transparent) {
                    // Confirm goes to retry and dismiss to hide; while isVisible is true the
                    // fullscreen shortcut is also ignored.
                    ConfirmDialog(
                        title = "退出缠论智解？",
                        message = "退出将关闭主窗口和所有盯盘，并停止实时监测和提醒。",
                        confirmText = "退出应用",
                        onConfirm = loadingTimeout::retry,
                        onDismiss = loadingTimeout::hide
                    )
                }
            }
        }

        if (!loadingTimeout.isLoading) {
            // One monitor window per selected item, keyed by the item so each keeps its own state
            // when the list reorders or shrinks.
            stops.forEach { stop ->
                key(stop) {
                    MonitorDesktopWindow(stop)
                }
            }
        }
    }

    /**
     * Returns the shared window reference's current value, which stays null until the macOS setup
     * assigns it.
     */
    internal fun getWindow(windowRef: MutableState<ComposeWindow?>): ComposeWindow? = windowRef.value
}
