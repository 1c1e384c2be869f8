/*
 * A window title-bar area that lets the user drag the window and detects double-clicks. On a
 * primary press it records where the pointer and the window were on screen and calls beginDrag on
 * the WindowDragTracker. On release it closes the tracker and compares the current pointer and
 * window positions against those records. If nothing moved, it compares the release time and
 * position with the previous click to decide whether to call onDoubleClick.
 */
package app.chan.client.monitor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.window.WindowState
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MonitorDesktopTitleArea(
    window: ComposeWindow,
    state: WindowState,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onDoubleClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The pointer handlers below keep their first lambdas, so they read this state to always call
    // the latest onDoubleClick.
    val onDoubleClickState = rememberUpdatedState(onDoubleClick)
    // Keyed only on window, so passing a new WindowState object keeps the existing tracker.
    val dragTracker = remember(window) {
        WindowDragTracker(
            window = window,
            windowState = state,
        )
    }
    // Closes the tracker when the window key changes or this area leaves composition.
    DisposableEffect(dragTracker) {
        onDispose {
            dragTracker.close()
        }
    }

    val dragState = remember(window) {
        DragState()
    }
    val density = LocalDensity.current.density
    val viewConfiguration = LocalViewConfiguration.current

    // When disabled, the area keeps the same layout but has no pointer handlers, so it neither
    // drags nor detects clicks.
    if (!enabled) {
        Box(
            modifier = modifier.fillMaxHeight(),
            contentAlignment = Alignment.CenterStart,
        ) {
            content()
        }
        return
    }

    Box(
        modifier = modifier
            .fillMaxHeight()
            .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) {
                // Other buttons leave pointerOffset null, so their release is later treated as a
                // move.
                if (!it.buttons.isPrimaryPressed) return@onPointerEvent
                dragState.pointerOffset = pointerPositionOnScreen(
                    density = density,
                    window = window,
                    event = it,
                )
                // Saves window position to ascertain if the window actually moved or not.
                dragState.pointerPoint = Point(window.location)
                // The Initial pass delivers the press to this box before its content sees it.
                dragTracker.beginDrag(startMouse = dragState.pointerOffset!!)
            }
            .onPointerEvent(PointerEventType.Release, PointerEventPass.Final) {
                // The tracker is closed before the checks below.
                dragTracker.close()

                val position = pointerPositionOnScreen(
                    density = density,
                    window = window,
                    event = it,
                )
                val pointerOffset =
                    dragState.pointerOffset // Not-null if it didn't start outside of the window.
                val eventTime = it.changes.first().uptimeMillis

                // A release counts as a move if no primary press was recorded, the window changed
                // location, or the pointer travelled beyond the touch slop divided by density. For
                // example, a slop of 18 at density 2 allows 9.
                val moved = pointerOffset == null ||
                    dragState.pointerPoint != window.location ||
                    (position - pointerOffset).getDistance() > viewConfiguration.touchSlop.div(density)
                if (moved) {
                    // Far-past sentinel, halved so that subtracting it from a timestamp cannot overflow.
                    dragState.anchor = Long.MIN_VALUE / 2
                } else {
                    val doubleTapMinTime = viewConfiguration.doubleTapMinTimeMillis
                    val doubleTapTimeout = viewConfiguration.doubleTapTimeoutMillis
                    // After the sentinel anchor, delta is huge and falls outside the double-tap
                    // window.
                    val delta = eventTime - dragState.anchor
                    val distanceFromLastPress = (position - dragState.origin).getDistance()
                    // For example, a minimum of 40 and a timeout of 300 with a previous click at
                    // 1000 means a second still release at 1250 near origin counts as a
                    // double-click.
                    val doubleTapDetected = delta in doubleTapMinTime..doubleTapTimeout &&
                        distanceFromLastPress <= viewConfiguration.touchSlop.div(density)
                    if (doubleTapDetected) {
                        // Resetting the anchor stops a third quick click from pairing with the
                        // second.
                        dragState.anchor = Long.MIN_VALUE / 2
                        onDoubleClickState.value()
                    } else {
                        // Otherwise this click becomes the first of a possible pair.
                        dragState.anchor = eventTime
                        dragState.origin = position
                    }
                }

                // Clearing this makes a release without a matching primary press count as a move.
                dragState.pointerOffset = null
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        content()
    }
}

/**
 * Converts the event's component-relative coordinates to screen coordinates.
 */
fun mousePositionOnScreen(event: MouseEvent): Offset {
    val point = Point(event.x, event.y)
    SwingUtilities.convertPointToScreen(point, event.component)
    return Offset(point.x.toFloat(), point.y.toFloat())
}

/**
 * Prefers the native AWT event; otherwise it divides the Compose position by density and adds the
 * window's screen origin.
 */
private fun pointerPositionOnScreen(
    density: Float,
    window: ComposeWindow,
    event: PointerEvent,
): Offset = when (val native = event.nativeEvent) {
    is MouseEvent -> mousePositionOnScreen(native)
    else -> (event.changes.first().position / density) + Offset(window.x.toFloat(), window.y.toFloat())
}
