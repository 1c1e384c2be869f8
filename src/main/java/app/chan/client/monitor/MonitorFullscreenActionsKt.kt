/*
 * Shows monitor content full screen, with a small action toolbar pinned to the top-right corner
 * that appears when the pointer nears an edge and hides again after a short idle period.
 * MonitorFullscreenOverlay coordinates this through one shared WindowBoundsState. A pointer loop
 * sets the hovered, dragging and focused flags, and a launched effect turns them into the active
 * flag that decides whether the toolbar is composed. The toolbar writes its measured bounds and
 * focus back into that state, so pointer presses over it and keyboard focus inside it keep it
 * shown. MonitorFullscreenActions lays out the tool buttons and an exit button in one fixed-height
 * row.
 */
package app.chan.client.monitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import dzx.chan.client.userinfo.ActionButton
import kotlinx.coroutines.delay

/**
 * Pointer events are read in the Initial pass, so the overlay sees them before the content below
 * can consume them. The edge band is 6dp: at density 2 that is 12px, so on a 1000px-wide overlay a
 * pointer at x=995 counts as hovered. Dragging is true only while the toolbar is active and the
 * pointer lies within its bounds, which are stored in overlay coordinates and updated only when
 * both layouts are attached. Any change to an effect key cancels the running delay and starts the
 * check again.
 */
@Composable
fun MonitorFullscreenOverlay(fullscreen: Boolean, enabled: Boolean, unreadCount: Long, onEdit: () -> Unit, onLogs: () -> Unit, onDelivery: () -> Unit, onSettings: () -> Unit, onExit: () -> Unit, modifier: Modifier = Modifier, state: WindowBoundsState = remember { WindowBoundsState() }, followLatest: Boolean = true, onFollowLatestChange: (Boolean) -> Unit = {}, deliveryControls: @Composable ((Dp) -> Unit)? = null, pauseIdle: Boolean = false, content: @Composable BoxScope.() -> Unit){
    // Keep the actions visible while interacting; otherwise hide them after a short idle delay
    LaunchedEffect(fullscreen, state.hovered, state.dragging, state.focused, state.pinned, state.active, pauseIdle) { if (!fullscreen) state.reset() else if (pauseIdle || state.hovered || state.dragging || state.focused || state.pinned) state.active = true else if (state.active) { delay(1_500); state.active = false } }
    // Clears the shared state on leaving composition so a reused WindowBoundsState holds no stale layout
    // coordinates, and no later bounds are measured against a detached parent.
    DisposableEffect(state) { onDispose { state.reset(); state.layoutCoordinates = null } }
    // A pointer near any edge of the overlay reveals the actions
    Box(modifier.onGloballyPositioned { state.layoutCoordinates = it }.pointerInput(fullscreen, state) { if (!fullscreen) return@pointerInput; val edge = 6.dp.toPx(); awaitPointerEventScope { while (true) { val event = awaitPointerEvent(PointerEventPass.Initial); if (event.type == PointerEventType.Exit) { state.hovered = false; state.dragging = false; state.focused = false; continue }; val pointer = event.changes.firstOrNull() ?: continue; val p = pointer.position; val inside = p.x >= 0f && p.y >= 0f && p.x < size.width && p.y < size.height; state.hovered = inside && (p.x < edge || p.y < edge || p.x >= size.width - edge || p.y >= size.height - edge); if (state.hovered) state.active = true; state.dragging = state.active && state.bounds?.contains(p) == true; if (event.type == PointerEventType.Press) state.focused = state.dragging; if (event.type == PointerEventType.Release) state.focused = false } } }) { content(); if (fullscreen && state.active) MonitorFullscreenActions(Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 8.dp).zIndex(2f).onFocusChanged { state.pinned = it.hasFocus }.onGloballyPositioned { coords -> val parent = state.layoutCoordinates; if (parent != null && parent.isAttached && coords.isAttached) state.bounds = parent.localBoundingBoxOf(coords, clipBounds = false) }, enabled, unreadCount, onEdit, onLogs, onDelivery, onSettings, onExit, followLatest, onFollowLatestChange, deliveryControls) }
}

@Composable
fun MonitorFullscreenActions(modifier: Modifier = Modifier, enabled: Boolean, unreadCount: Long, onEdit: () -> Unit, onLogs: () -> Unit, onDelivery: () -> Unit, onSettings: () -> Unit, onExit: () -> Unit, followLatest: Boolean = true, onFollowLatestChange: (Boolean) -> Unit = {}, deliveryControls: @Composable ((Dp) -> Unit)? = null){
    val button = 40.dp
    Surface(modifier, shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        // A zero minimum interactive size stops Material components from padding each button out
        // to the standard touch-target minimum, so the row keeps its 40dp height.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            Row(Modifier.height(button), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The shared 40dp size is passed along so the tool buttons match the exit button.
                MonitorToolButtons(enabled, unreadCount, followLatest, onFollowLatestChange, onEdit, onLogs, onDelivery, onSettings, button, false, deliveryControls)
                // Exit always comes last in the row, after the tool buttons. Its icon has no
                // content description of its own and relies on the text label passed to
                // ActionButton.
                ActionButton("退出全屏", false, onExit, Modifier.size(button), true, { Icon(Icons.Filled.FullscreenExit, contentDescription = null) })
            }
        }
    }
}
