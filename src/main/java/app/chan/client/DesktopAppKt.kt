/*
 * Draws the desktop main window: a splash screen until startup is done, then a framed layout with
 * an 80dp navigation column on the left and the selected screen filling the rest. DesktopContent
 * reads several global state flows (GlobalViewModel, SessionStore, MessageManager,
 * TradePointAlertHolder) and keeps the selected screen in local state. Navigation clicks and new
 * trade point alerts change that state, and the content area recomposes to show the matching
 * Navigator. On macOS no custom title bar is drawn; blank space in the navigation column handles
 * double-click maximize and drag-to-move instead. On other systems DesktopTitleBar is drawn, and a
 * login panel plus a switch composable are stacked over everything in the root Box.
 */
package app.chan.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import cafe.adriel.voyager.navigator.Navigator

import dzx.chan.client.constant.ColorConstant
import dzx.chan.client.enum.DesktopOsType
import dzx.chan.client.userinfo.LocalChallengeAction
import dzx.chan.client.userinfo.LocalChallengeFetcher
import dzx.chan.client.userinfo.TradePointAlertHolder
import dzx.chan.client.userinfo.WechatWebsiteLoginPanel
import dzx.chan.client.feedback.SessionStore
import dzx.chan.client.message.MessageManager
import dzx.chan.client.screen.AppScreen
import dzx.chan.client.screen.SplashContent
import dzx.chan.client.screen.buildNavAccountVisualState
import dzx.chan.client.screen.favorite.LocalFavoriteGroupOverlayMotionEnabled
import dzx.chan.client.screen.favorite.favoriteGroupSelectionHost
import dzx.chan.client.screen.navFunctionItem
import dzx.chan.client.screen.navScreens
import app.chan.client.theme.AppTheme
import app.chan.client.theme.LocalDesktopDarkMode
import app.chan.client.util.LogHolder
import dzx.chan.client.win.DesktopTitleBar

import kotlin.math.roundToInt

/**
 * Entry composable run inside a FrameWindowScope; the scope and the ComposeWindow are passed down
 * so the content can draw the title bar and move the window directly. The window state defaults to
 * rememberWindowState() when the caller gives none.
 */
@Composable
fun FrameWindowScope.DesktopApp(
    window: ComposeWindow,
    state: WindowState = rememberWindowState(),
) {
    AppTheme(Color.Transparent) {
        // `this` is the FrameWindowScope receiver, handed on so DesktopContent can call
        // scope.DesktopTitleBar, which needs that scope.
        DesktopContent(state, this, window)
    }
}

/**
 * Maximized and Fullscreen both go back to Floating, and any other placement becomes Maximized. So
 * a double-click in fullscreen yields a floating window, not a maximized one.
 */
private fun togglePlacement(state: WindowState) {
    state.placement = when (state.placement) {
        WindowPlacement.Maximized, WindowPlacement.Fullscreen -> WindowPlacement.Floating
        else -> WindowPlacement.Maximized
    }
}

/**
 * Wraps one navigation icon in a Material3 TooltipBox that shows plain text. The popup is placed
 * by PopupGapPositionProvider with an 8dp gap.
 */
@Composable
private fun DesktopNavIconTooltip(
    text: String,
    content: @Composable () -> Unit,
) {
    // The gap is converted to whole pixels at the current density, so at density 2.0 it is 16px;
    // remember is keyed on this value, so the provider is rebuilt only when the pixel count
    // changes.
    val gap = with(LocalDensity.current) { 8.dp.roundToPx() }
    val positionProvider = remember(gap) {
        PopupGapPositionProvider(gap)
    }

    TooltipBox(
        positionProvider = positionProvider,
        tooltip = {
            PlainTooltip {
                Text(text)
            }
        },
        state = rememberTooltipState(),
        content = content,
    )
}

@Composable
private fun DesktopContent(
    state: WindowState,
    scope: FrameWindowScope,
    window: ComposeWindow,
) {
    // Runs on every recomposition of DesktopContent, not once, because it sits directly in the
    // composable body rather than in an effect.
    LogHolder.log("DesktopApp")

    val darkMode = LocalDesktopDarkMode.current
    // The single source of which screen is shown. It starts at Favorite and is changed by
    // navigation clicks and by the alert effect below. remember keeps it across recompositions but
    // not after this composable leaves composition.
    var targetScreen: AppScreen by remember { mutableStateOf<AppScreen>(AppScreen.Favorite) }
    // The OS is detected once and reused, and macOS alone selects the title-bar-less style used
    // throughout below.
    val osType = remember { DesktopOsType.current }
    val macosTitlebarStyle = osType == DesktopOsType.MacOS
    // Only a floating macOS window can be dragged by its navigation area; maximized or fullscreen
    // windows ignore drags.
    val draggableTitlebar = macosTitlebarStyle && state.placement == WindowPlacement.Floating
    val globalState by GlobalViewModel.stateFlow.collectAsStateWithLifecycle()
    val configState by SessionStore.state.collectAsStateWithLifecycle()
    val messageState by MessageManager.messageFlow.collectAsStateWithLifecycle()
    // Rebuilt on every recomposition from three globalState fields; it supplies the tooltip,
    // title, badge text and badge color of the account item at the bottom of the navigation
    // column.
    val accountState = buildNavAccountVisualState(
        currentAccount = globalState.account,
        memberLevel = globalState.memberLevel,
        memberStatus = globalState.memberStatus,
    )
    val alertState by TradePointAlertHolder.state.collectAsStateWithLifecycle()
    // Set to true only by the splash's completion callback and never reset here. If
    // globalState.startupCompleted later turns false, showSplash becomes true again and the splash
    // returns.
    val splashComplete = remember { mutableStateOf(false) }

    // The splash stays until startup has finished and the splash itself has timed out
    val showSplash = !(globalState.startupCompleted && splashComplete.value)

    // A new trade point alert brings the favorite screen to the front
    LaunchedEffect(alertState?.alert?.id) {
        // The effect is keyed on the alert id, so it runs once per distinct id; when the alert
        // becomes null the effect restarts and this early return keeps the current screen.
        if (alertState == null) return@LaunchedEffect
        targetScreen = AppScreen.Favorite
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (showSplash) {
            // The completion callback is the only writer of splashComplete; the splash can still
            // stay after it fires while startupCompleted is false.
            SplashContent(globalState.startupMessage, 500L, true) {
                splashComplete.value = true
            }
        } else {
            // macOS always gets square corners; elsewhere corners are rounded by 8dp only while
            // floating, so maximized and fullscreen windows fill the screen edge to edge.
            val windowShape = when {
                macosTitlebarStyle -> RectangleShape
                state.placement == WindowPlacement.Floating -> RoundedCornerShape(8.dp)
                else -> RectangleShape
            }
            // macOS uses a 4dp border in the navigation background color plus 2dp inner padding;
            // other systems use a 1dp outline at 65% alpha with no padding.
            val borderWidth = if (macosTitlebarStyle) 4.dp else 1.dp
            val borderPadding = if (macosTitlebarStyle) 2.dp else 0.dp
            val borderColor = if (macosTitlebarStyle) {
                ColorConstant.navBackgroundColor
            } else {
                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)
            }
            // Modifier order matters: clip first so content is cut to the window shape, then the
            // border on that shape, then padding so the background is painted inside the border
            // inset.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(windowShape)
                    .border(borderWidth, borderColor, windowShape)
                    .padding(borderPadding)
                    .background(MaterialTheme.colorScheme.background),
            ) {
                // Only non-macOS systems draw the custom title bar; on macOS its jobs move to the
                // blank navigation area further down.
                if (!macosTitlebarStyle) {
                    scope.DesktopTitleBar(
                        state = state,
                        osType = osType,
                        title = "缠论智解",
                    )
                }

                // weight(1f) gives this row all the height left below the title bar, or the full
                // height on macOS.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(MaterialTheme.colorScheme.background),
                ) {
                    Column(
                        modifier = Modifier
                            .width(80.dp)
                            .fillMaxHeight()
                            .background(ColorConstant.navBackgroundColor),
                    ) {
                        // On macOS a fixed 25dp spacer is followed by a weighted spacer; other
                        // systems only get 8dp at the top.
                        if (macosTitlebarStyle) {
                            Spacer(modifier = Modifier.height(25.dp))
                            Spacer(modifier = Modifier.weight(1f))
                        } else {
                            Spacer(modifier = Modifier.height(8.dp))
                        }

                        // SpaceBetween pushes the screen list group to the top and the action
                        // buttons group to the bottom of the 80dp column.
                        Column(
                            modifier = Modifier
                                .padding(top = 0.dp)
                                .fillMaxWidth()
                                .fillMaxHeight(),
                            verticalArrangement = Arrangement.SpaceBetween,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(ColorConstant.navBackgroundColor)
                                    .weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                LazyColumn(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // Items are keyed by screen key. The selected item is marked
                                    // through badgeAtTopEnd when it equals targetScreen, and a
                                    // click sets targetScreen, which recomposes the content area
                                    // below.
                                    items(navScreens(), key = { it.key }) { screen ->
                                        navFunctionItem(
                                            icon = screen.icon,
                                            title = screen.title,
                                            contentDescription = screen.title,
                                            badgeText = null,
                                            badgeColor = MaterialTheme.colorScheme.primary,
                                            badgeAtTopEnd = screen == targetScreen,
                                            onClick = { targetScreen = screen },
                                        )
                                    }
                                }

                                // The weighted spacer fills the blank space under the screen list,
                                // so only that empty area, not the items, receives these gestures.
                                if (macosTitlebarStyle) {
                                    // On macOS the empty nav area acts as the title bar:
                                    // double-click toggles maximize, dragging moves the window
                                    Spacer(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .weight(1f)
                                            .pointerInput(state.placement) {
                                                // This detector restarts whenever state.placement
                                                // changes, because placement is its pointerInput
                                                // key.
                                                detectTapGestures(
                                                    onDoubleTap = { togglePlacement(state) },
                                                )
                                            }
                                            .pointerInput(window, draggableTitlebar) {
                                                // Keyed on window and draggableTitlebar, so the
                                                // block restarts when placement flips; when not
                                                // draggable it returns at once and drags do nothing.
                                                if (draggableTitlebar) {
                                                    // Each drag delta is rounded and added to the
                                                    // window's current position. For example, a delta of
                                                    // (3.6, -1.2) moves the window by (4, -1) pixels.
                                                    detectDragGestures { _, dragAmount ->
                                                        window.setLocation(
                                                            window.x + dragAmount.x.roundToInt(),
                                                            window.y + dragAmount.y.roundToInt(),
                                                        )
                                                    }
                                                }
                                            },
                                    )
                                }
                            }

                            // The bottom action group, each entry wrapped in a tooltip and
                            // followed by a 10dp spacer.
                            Column(
                                modifier = Modifier
                                    .background(ColorConstant.navBackgroundColor)
                                    .fillMaxWidth()
                                    .padding(top = 0.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // The update entry appears only while globalState.latestVersion is
                                // non-null; its click calls GlobalViewModel.dismissAppUpdate.
                                if (globalState.latestVersion != null) {
                                    DesktopNavIconTooltip(text = "查看新版本并升级") {
                                        IconButton(
                                            onClick = { GlobalViewModel.dismissAppUpdate() },
                                        ) {
                                            Box(contentAlignment = Alignment.Center) {
                                                // A 34dp circle of navSelectedColor sits behind the
                                                // 24dp icon, at 24% alpha in dark mode and 16%
                                                // otherwise. An 8dp red dot is pinned to the top end
                                                // of the same Box.
                                                Box(
                                                    modifier = Modifier
                                                        .size(34.dp)
                                                        .background(
                                                            ColorConstant.navSelectedColor
                                                                .copy(alpha = if (darkMode.value) 0.24f else 0.16f),
                                                            CircleShape,
                                                        ),
                                                )
                                                Icon(
                                                    imageVector = Icons.Outlined.NewReleases,
                                                    contentDescription = "发现新版本",
                                                    modifier = Modifier
                                                        .width(24.dp)
                                                        .height(24.dp),
                                                    tint = ColorConstant.navSelectedColor,
                                                )
                                                Box(
                                                    modifier = Modifier
                                                        .align(Alignment.TopEnd)
                                                        .size(8.dp)
                                                        .background(Color(0xFFFF4D4F), CircleShape),
                                                )
                                            }
                                        }
                                    }
                                    // A Spacer with 10dp top padding gives a 10dp gap; the same
                                    // pattern separates every entry below.
                                    Spacer(modifier = Modifier.padding(top = 10.dp))
                                }

                                DesktopNavIconTooltip(text = "加入微信群交流") {
                                    // The button is a composable lambda fetched from
                                    // DesktopAppComposables and invoked right away inside the
                                    // tooltip content; the same pattern is used for the guide and
                                    // settings entries.
                                    DesktopAppComposables.getChatButtonLambda()()
                                }
                                Spacer(modifier = Modifier.padding(top = 10.dp))

                                DesktopNavIconTooltip(text = "观看操作指南视频") {
                                    DesktopAppComposables.getScreenLambda()()
                                }
                                Spacer(modifier = Modifier.padding(top = 10.dp))

                                DesktopNavIconTooltip(text = "查看系统通知与活动推广") {
                                    // Badge text only appears when unread is above 0 and is capped
                                    // at "99+". For example, 5 gives "5", 150 gives "99+", and 0
                                    // gives null, which means no badge.
                                    navFunctionItem(
                                        icon = Icons.Outlined.Notifications,
                                        title = "消息",
                                        contentDescription = "消息中心，${messageState.unread} 条未读",
                                        badgeText = messageState.unread.takeIf { it > 0L }
                                            ?.let { if (it > 99L) "99+" else it.toString() },
                                        badgeColor = MaterialTheme.colorScheme.error,
                                        badgeAtTopEnd = true,
                                        onClick = {
                                            GlobalViewModel.refreshAccount(true)
                                        },
                                    )
                                }
                                Spacer(modifier = Modifier.padding(top = 10.dp))

                                DesktopNavIconTooltip(text = "提交使用问题和产品建议") {
                                    // Same badge rule as the message entry, fed by SessionStore's
                                    // unreadCount; a click calls
                                    // GlobalViewModel.requestMessageTab(true).
                                    navFunctionItem(
                                        icon = Icons.Outlined.Feedback,
                                        title = "反馈",
                                        contentDescription = "用户反馈，${configState.unreadCount} 条未读",
                                        badgeText = configState.unreadCount.takeIf { it > 0L }
                                            ?.let { if (it > 99L) "99+" else it.toString() },
                                        badgeColor = MaterialTheme.colorScheme.error,
                                        badgeAtTopEnd = true,
                                        onClick = {
                                            GlobalViewModel.requestMessageTab(true)
                                        },
                                    )
                                }
                                Spacer(modifier = Modifier.padding(top = 10.dp))

                                DesktopNavIconTooltip(text = "系统设置") {
                                    DesktopAppComposables.getSettingsButtonLambda()()
                                }
                                Spacer(modifier = Modifier.padding(top = 10.dp))

                                DesktopNavIconTooltip(text = accountState.tooltip) {
                                    // A null token or a blank access token both count as logged
                                    // out and select the outlined icon.
                                    val token = GlobalViewModel.token
                                    // The title, badge text and badge color all come from
                                    // accountState, which was built earlier from the globalState
                                    // account fields.
                                    navFunctionItem(
                                        icon = if (token?.accessToken?.isNotBlank() == true) {
                                            Icons.Filled.Person
                                        } else {
                                            Icons.Outlined.AccountCircle
                                        },
                                        title = accountState.title,
                                        contentDescription = "用户信息",
                                        badgeText = accountState.badgeText,
                                        badgeColor = accountState.badgeColor,
                                        onClick = {
                                            val tok = GlobalViewModel.token
                                            if (tok?.accessToken?.isNotBlank() == true) {
                                                GlobalViewModel.requestAccountTab(true)
                                            } else {
                                                GlobalViewModel.showLoginWebsiteDialog(true)
                                            }
                                        },
                                    )
                                }
                                Spacer(modifier = Modifier.padding(top = 10.dp))
                            }
                        }
                    }

                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(0.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The host gets the login flag and accountEpoch from globalState and wraps
                        // whichever screen is selected.
                        favoriteGroupSelectionHost(
                            isLoggedIn = globalState.isLoggedIn,
                            accountEpoch = globalState.accountEpoch,
                        ) {
                            // Only the screen equal to targetScreen is composed, each inside its
                            // own Navigator, so the other screens are not in composition at all.
                            navScreens().forEach { screen ->
                                if (screen == targetScreen) {
                                    Navigator(screen)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Placed after the splash/main branch in the root Box, so the login panel draws on top and
        // exists even while the splash shows. The challenge fetcher is set only on macOS. The
        // challenge action is the macOS lambda on macOS, the Windows lambda on Windows unless
        // isWin7Trial, and null on any other system.
        CompositionLocalProvider(
            LocalFavoriteGroupOverlayMotionEnabled provides isWin7Trial,
            LocalChallengeFetcher provides if (macosTitlebarStyle) {
                MacWechatAuthFunction
            } else {
                null
            },
            LocalChallengeAction provides when {
                osType == DesktopOsType.MacOS -> DesktopAppComposables.getMacosLoginLambda()
                osType == DesktopOsType.Windows && !isWin7Trial -> DesktopAppComposables.getWinLoginLambda()
                else -> null
            },
        ) {
            WechatWebsiteLoginPanel()
        }
        // Composed last in the root Box, so it is drawn above both the main layout and the login
        // panel.
        DesktopAppComposables.getSwitchLambda()()
    }
}
