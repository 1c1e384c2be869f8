/*
 * Puts a row of monitor tool buttons over screen content and hides it again after a period with no
 * user input. Key presses, pointer presses, scrolls and button taps all call recordKnock on a
 * shared MonitorSoundState. A LaunchedEffect keyed on that state restarts a five-second timer
 * after each change, and the timer ends in disableIfIdle. The row is drawn only while
 * state.enabled is true. MonitorContentOverlay picks this tablet surface or the fullscreen one,
 * and resolveMonitorMode maps visibility flags to a panel mode.
 */
package app.chan.client.monitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import dzx.chan.client.userinfo.ActionButton
import kotlinx.coroutines.delay

/**
 * Reads knockCount before the 5000 ms wait and passes that earlier value to disableIfIdle, not the
 * count after the wait.
 */
suspend fun MonitorSoundState.runDelayed() {
    val triggerCount = knockCount
    delay(5000)
    disableIfIdle(triggerCount)
}

/**
 * When no state is passed, each call site keeps its own MonitorSoundState through remember, so the
 * idle timer is not shared with other overlays.
 */
@Composable
/**
 * Tablet in-place monitor surface that shows the tool buttons over [content] while [state] is enabled.
 *
 * @param modifier applied before the overlay key and pointer hooks are attached.
 * @param state shared monitor knock-detection state.
 * @param followLatest current follow-latest state shown by the overlay controls.
 */
fun MonitorTabletOverlay(
    enabled: Boolean,
    unreadCount: Long,
    followLatest: Boolean,
    onFollowLatestChange: (Boolean) -> Unit,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onLogs: () -> Unit,
    onDelivery: () -> Unit,
    onSettings: () -> Unit,
    pauseIdle: Boolean,
    modifier: Modifier = Modifier,
    state: MonitorSoundState = remember { MonitorSoundState() },
    deliveryControls: @Composable ((Dp) -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // Compose cancels and relaunches this effect whenever knockCount, notifying or pauseIdle
    // changes. A new knock therefore cancels a pending runDelayed and starts the five-second wait
    // again. With pauseIdle true the state is only enabled. While notifying is true no timer runs.
    LaunchedEffect(state.knockCount, state.notifying, pauseIdle) {
        when {
            pauseIdle -> state.enable()
            !state.notifying -> state.runDelayed()
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    state.recordKnock()
                }
                // Returning false leaves the key event unconsumed, so focused children still
                // receive it.
                false
            }
            .pointerInput(state) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees events before the content does, and nothing is
                        // consumed, so the content still gets every gesture.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val isScrollEvent = event.type == PointerEventType.Scroll
                        // Counts scrolls and any event where a pointer is down now or was down
                        // before, which covers press, drag and release. Plain hover moves are
                        // ignored.
                        val isActiveEvent = isScrollEvent || event.changes.any { change ->
                            change.pressed || change.previousPressed
                        }
                        val isPressed = event.changes.any { change -> change.pressed }
                        when {
                            !isActiveEvent -> Unit
                            // A knock is recorded only when the pressed flag differs from
                            // state.notifying, or on any scroll. For example, a press while
                            // notifying is false records recordKnock(true). Later moves while
                            // notifying is true fall through to the else branch.
                            isPressed != state.notifying || isScrollEvent -> {
                                state.recordKnock(isPressed)
                            }

                            else -> Unit
                        }
                    }
                }
            },
    ) {
        // The 16 dp matches the row's 8 dp padding on both sides. The remaining width is split
        // into 6 slots, or 8 when deliveryControls is given, and capped at 48 dp. Example: a 300
        // dp width with no delivery controls gives 284 / 6, about 47.3 dp. A 400 dp width gives 64
        // dp, which is capped to 48 dp.
        val measuredButtonSize = ((maxWidth - 16.dp) / ((if (deliveryControls == null) 6 else 8)))
            .coerceAtMost(48.dp)
        // Content is drawn first, so the row that follows, raised further by zIndex(2f), sits
        // above it.
        content()
        if (state.enabled) {
            // Sets onSurface as the content color for both the tool buttons and the back button.
            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .windowInsetsPadding(
                            WindowInsets.safeDrawing.only(
                                WindowInsetsSides.Top + WindowInsetsSides.Horizontal,
                            ),
                        )
                        .padding(8.dp)
                        .zIndex(2f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each callback calls recordKnock before forwarding, so a tap on a tool button
                    // also restarts the idle timer.
                    MonitorToolButtons(
                        enabled = enabled,
                        unreadCount = unreadCount,
                        followLatest = followLatest,
                        onFollowLatestChange = { value ->
                            state.recordKnock()
                            onFollowLatestChange(value)
                        },
                        onEdit = {
                            state.recordKnock()
                            onEdit()
                        },
                        onLogs = {
                            state.recordKnock()
                            onLogs()
                        },
                        onDelivery = {
                            state.recordKnock()
                            onDelivery()
                        },
                        onSettings = {
                            state.recordKnock()
                            onSettings()
                        },
                        size = measuredButtonSize,
                        deliveryControls = deliveryControls,
                    )
                    // The back button follows the same rule: it records a knock, then calls
                    // onBack.
                    ActionButton(
                        title = "返回主界面",
                        onClick = {
                            state.recordKnock()
                            onBack()
                        },
                        modifier = Modifier.size(measuredButtonSize),
                        iconOnly = true,
                        icon = MonitorTabletOverlayComposables.instance.backToHomeLambda,
                    )
                }
            }
        }
    }
}

/**
 * Tablet mode uses MonitorTabletOverlay, which ignores fullscreen and onExit and relies on its
 * default remembered state. Otherwise MonitorFullscreenOverlay receives fullscreen and onExit but
 * not onBack.
 */
@Composable
fun MonitorContentOverlay(
    fullscreen: Boolean,
    tabletMode: Boolean,
    onBack: () -> Unit,
    pauseIdle: Boolean,
    enabled: Boolean,
    unreadCount: Long,
    followLatest: Boolean,
    onFollowLatestChange: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onLogs: () -> Unit,
    onDelivery: () -> Unit,
    onSettings: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier,
    deliveryControls: @Composable ((Dp) -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    if (tabletMode) {
        MonitorTabletOverlay(
            enabled = enabled,
            unreadCount = unreadCount,
            followLatest = followLatest,
            onFollowLatestChange = onFollowLatestChange,
            onBack = onBack,
            onEdit = onEdit,
            onLogs = onLogs,
            onDelivery = onDelivery,
            onSettings = onSettings,
            pauseIdle = pauseIdle,
            modifier = modifier,
            deliveryControls = deliveryControls,
            content = content,
        )
    } else {
        MonitorFullscreenOverlay(
            fullscreen = fullscreen,
            enabled = enabled,
            unreadCount = unreadCount,
            onEdit = onEdit,
            onLogs = onLogs,
            onDelivery = onDelivery,
            onSettings = onSettings,
            onExit = onExit,
            modifier = modifier,
            followLatest = followLatest,
            onFollowLatestChange = onFollowLatestChange,
            deliveryControls = deliveryControls,
            pauseIdle = pauseIdle,
            content = content,
        )
    }
}

/**
 * Checks run in order, so the first match wins. With the editor visible, isMonitorModalVisible is
 * never consulted. Example: all three flags true gives WAIT_FOR_SAVE, and only the modal flag true
 * gives PANEL.
 */
internal fun resolveMonitorMode(
    isEditorVisible: Boolean,
    persistentOverlayActive: Boolean,
    isMonitorModalVisible: Boolean,
): MonitorPanelMode = when {
    // The editor together with the persistent overlay takes priority over the plain EDITOR case
    // below.
    isEditorVisible && persistentOverlayActive -> MonitorPanelMode.WAIT_FOR_SAVE
    isEditorVisible -> MonitorPanelMode.EDITOR
    isMonitorModalVisible -> MonitorPanelMode.PANEL
    else -> MonitorPanelMode.MAIN
}
