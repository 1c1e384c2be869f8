/*
 * Turns keyboard and pointer input on the favorite chart screen into focus requests and chart
 * commands. isKeyboardSupported decides whether keyboard handling applies on a platform. The two
 * modifiers take focus back through a FocusRequester: one on any press, the other only after a
 * clean single tap on the toolbar. The three mapping functions are pure, take a key, its event
 * type and state flags, and yield nothing unless handling is enabled and the event is an
 * unconsumed KeyDown. toChartKeyAction checks its cases in a fixed order, so an earlier match
 * shadows later ones.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import app.chan.client.chart.model.ChartNavigationAction
import dzx.chan.client.enum.PlatformType

internal fun isKeyboardSupported(
    platform: PlatformType,
    isTouchDrivenWebBrowser: Boolean
): Boolean {
    // Desktop always counts, Web counts only when the browser is not touch-driven, and every other
    // platform gets false.
    return platform == PlatformType.Desktop ||
        (
            platform == PlatformType.Web &&
                !isTouchDrivenWebBrowser
        )
}

internal fun requestFocus(
    focusRequester: FocusRequester,
    keyboardModeForTest: Boolean = false
) {
    // Focus is requested first, and only then is the test flag passed to applyFlag.
    focusRequester.requestFocus()
    applyFlag(keyboardModeForTest)
}

internal fun Modifier.favoriteKeyboardFocusOnPress(
    enabled: Boolean,
    focusRequester: FocusRequester
): Modifier {
    // A disabled modifier is returned unchanged and adds no pointer handling.
    return if (!enabled) {
        this
    } else {
        // Keying on focusRequester restarts the loop with the new requester whenever it changes.
        pointerInput(focusRequester) {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees the press before child elements handle it. Nothing is
                    // consumed here, so children still receive the event.
                    val event = awaitPointerEvent(
                        pass = PointerEventPass.Initial
                    )
                    // Any pointer type or button qualifies, so a right-click or a touch also takes
                    // focus.
                    if (
                        event.type == PointerEventType.Press &&
                        event.changes.any { change ->
                            change.pressed
                        }
                    ) {
                        focusRequester.requestFocus()
                    }
                }
            }
        }
    }
}

@Composable
internal fun Modifier.favoriteToolbarKeyboardFocus(
    enabled: Boolean,
    requester: FocusRequester,
    canRestore: () -> Boolean
): Modifier {
    // Reading canRestore through updated state lets the long-lived pointer loop call the newest
    // lambda without being restarted on recomposition.
    val currentCanRestoreFocus by rememberUpdatedState(
        canRestore
    )
    return if (!enabled) {
        this
    } else {
        // Restores keyboard focus after a single-pointer tap that is
        // released inside the toolbar without dragging past the touch slop.
        pointerInput(requester) {
            awaitPointerEventScope {
                var trackedPointerId: PointerId? = null
                var downPosition: Offset = Offset.Zero
                var dragged = false

                while (true) {
                    // The Final pass runs after children have processed the event, so taps that
                    // land on toolbar buttons are still observed.
                    val event = awaitPointerEvent(
                        pass = PointerEventPass.Final
                    )

                    if (
                        event.type == PointerEventType.Press
                    ) {
                        // singleOrNull yields null when zero or several pointers went down in this
                        // event.
                        val down = event.changes.singleOrNull {
                            change ->
                            change.pressed &&
                                !change.previousPressed
                        }
                        // Tracking starts only when nothing is already tracked, there is exactly
                        // one new and one pressed pointer, and, for a mouse, the primary button is
                        // down. Any other press, such as a second finger landing, drops the
                        // tracked tap.
                        if (
                            trackedPointerId == null &&
                            down != null &&
                            event.changes.count { change ->
                                change.pressed
                            } == 1 &&
                            (
                                down.type !=
                                    PointerType.Mouse ||
                                    event.buttons.isPrimaryPressed
                                )
                        ) {
                            trackedPointerId = down.id
                            downPosition = down.position
                            dragged = false
                        } else {
                            trackedPointerId = null
                        }
                    }

                    // Events without the tracked pointer are skipped, and so is every event while
                    // nothing is tracked.
                    val tracked = event.changes.firstOrNull {
                        change ->
                        change.id == trackedPointerId
                    } ?: continue

                    // Example: with a slop of 8 px, a down at (10, 10) that moves to (20, 10) is
                    // 10 px away, so the tap counts as dragged. The flag stays set until a new tap
                    // is tracked.
                    if (
                        (tracked.position - downPosition)
                            .getDistance() >
                            viewConfiguration.touchSlop
                    ) {
                        dragged = true
                    }

                    // Moves where the pointer was up both before and now, such as hover, are not
                    // releases and are ignored.
                    if (
                        !tracked.pressed &&
                        !tracked.previousPressed
                    ) {
                        continue
                    }

                    if (!tracked.pressed) {
                        // Bounds are in the toolbar's local coordinates, and the upper edges
                        // exclude width and height themselves.
                        val releaseInsideToolbar =
                            tracked.position.x >= 0f &&
                                tracked.position.x <
                                size.width &&
                                tracked.position.y >= 0f &&
                                tracked.position.y <
                                size.height
                        // Tracking ends on every release, whether or not focus is restored.
                        trackedPointerId = null
                        if (
                            !dragged &&
                            releaseInsideToolbar &&
                            currentCanRestoreFocus()
                        ) {
                            requestFocus(requester)
                        }
                    }
                }
            }
        }
    }
}

internal fun toChartNavigationAction(
    key: Key,
    type: KeyEventType,
    enabled: Boolean,
    isConsumed: Boolean
): ChartNavigationAction? {
    if (!enabled || isConsumed || type != KeyEventType.KeyDown) {
        return null
    }
    // Modifier keys are not checked, so Shift+Up still yields ZOOM_IN, and any unlisted key gives
    // null.
    return when (key) {
        Key.DirectionUp -> ChartNavigationAction.ZOOM_IN
        Key.DirectionDown -> ChartNavigationAction.ZOOM_OUT
        Key.DirectionLeft -> ChartNavigationAction.PREVIOUS_BAR
        Key.DirectionRight -> ChartNavigationAction.NEXT_BAR
        Key.MoveHome -> ChartNavigationAction.FIRST_BAR
        Key.MoveEnd -> ChartNavigationAction.LAST_BAR
        else -> null
    }
}

/**
 * Only Delete matches here, not Backspace, and modifiers are ignored, unlike the delete case in
 * toChartKeyAction.
 */
internal fun isChartDeleteKey(
    key: Key,
    type: KeyEventType,
    enabled: Boolean,
    isConsumed: Boolean
): Boolean {
    return enabled &&
        !isConsumed &&
        type == KeyEventType.KeyDown &&
        key == Key.Delete
}

internal fun toChartKeyAction(
    key: Key,
    type: KeyEventType,
    enabled: Boolean,
    isConsumed: Boolean,
    hasSelection: Boolean,
    hasDrawing: Boolean,
    hasItem: Boolean,
    hasMode: Boolean,
    isControlPressed: Boolean,
    isShiftPressed: Boolean,
    isAltPressed: Boolean
): ChartKeyAction? {
    if (!enabled || isConsumed || type != KeyEventType.KeyDown) {
        return null
    }
    // Escape needs no modifiers and at least one of the four state flags. With no flag set it
    // falls through every later check and ends as null.
    if (
        key == Key.Escape &&
        !isControlPressed &&
        !isShiftPressed &&
        !isAltPressed &&
        (
            hasSelection ||
                hasDrawing ||
                hasItem ||
                hasMode
            )
    ) {
        return ChartKeyAction.ESCAPE
    }
    // Shift is not checked for Y, so Ctrl+Shift+Y is also REDO. Without a selection these
    // shortcuts return null.
    if (hasSelection && isControlPressed && !isAltPressed) {
        when {
            key == Key.Y ||
                (key == Key.Z && isShiftPressed) ->
                return ChartKeyAction.REDO
            key == Key.Z && !isShiftPressed ->
                return ChartKeyAction.UNDO
        }
    }
    if (
        !isControlPressed &&
        !isShiftPressed &&
        !isAltPressed &&
        (
            key == Key.Delete ||
                key == Key.Backspace
            )
    ) {
        // An item wins over the other flags. Example: with hasSelection and hasDrawing true and
        // hasItem false, Backspace gives CONSUME_DELETE, while setting hasItem would give
        // DELETE_SELECTED.
        if (hasItem) {
            return ChartKeyAction.DELETE_SELECTED
        }
        if (hasSelection && (hasDrawing || hasMode)) {
            return ChartKeyAction.CONSUME_DELETE
        }
    }
    return null
}
