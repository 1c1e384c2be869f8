/*
 * Renders a full-width row whose content can be dragged left to uncover a strip of tappable
 * actions along its right edge. A two-anchor draggable state, closed at 0 and revealed at minus
 * the strip width, drives both the content offset and whether the strip is drawn at all. Changes
 * in that state reach the caller through onReveal and onClose, while the revealed and enabled
 * parameters can only push the row back to closed. The same actions are also offered to
 * accessibility services as custom actions.
 */
package dzx.chan.client.mobile.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.DraggableAnchorsConfig
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import kotlin.math.roundToInt

@Composable
fun MobileSwipeActionsRow(
    revealed: Boolean,
    onReveal: () -> Unit,
    actions: List<MobileSwipeAction>,
    onClose: () -> Unit = {},
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    shape: Shape = RectangleShape,
    actionWidth: Dp = 52.dp,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // Strip width in pixels; for example, 3 actions of 52dp at density 2 give 312px, so the
    // revealed anchor sits at -312.
    val maxRevealPx = with(density) { actionWidth.times(actions.size).toPx() }
    // Keyed on the strip width, so changing the action count or actionWidth builds a fresh state
    // that starts closed.
    val state = remember(maxRevealPx) {
        AnchoredDraggableState(
            initialValue = false,
            anchors = DraggableAnchors { defineAnchors(maxRevealPx, this) },
        )
    }
    // Wrapped in state so the long-lived collector always calls the latest lambdas without
    // restarting the effect below.
    val currentOnReveal = rememberUpdatedState(onReveal)
    val currentOnClose = rememberUpdatedState(onClose)

    LaunchedEffect(state) {
        // Pairs the target anchor with whether the content is back at rest; the collector calls
        // onReveal whenever the target is revealed, otherwise onClose once the offset reaches 0.
        snapshotFlow { state.targetValue to (state.requireOffset() == 0f) }
            .collect(SwipeStateCollector(currentOnReveal, currentOnClose))
    }
    LaunchedEffect(revealed, enabled, state) {
        // This effect only closes the row: revealed=true does not open it, it merely stops forcing
        // it shut, and disabling the row also animates it back to 0.
        if (!revealed || !enabled) state.animateTo(false)
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .semantics { setSwipeActions(enabled = enabled, actions = actions, semantics = this) },
    ) {
        // The strip is composed only once the content has moved more than half a pixel left, so
        // nothing is drawn behind the row at rest or while disabled.
        if (enabled && state.requireOffset() < -.5f) {
            Box(modifier = Modifier.matchParentSize(), contentAlignment = AbsoluteAlignment.CenterRight) {
                Row(modifier = Modifier.width(actionWidth.times(actions.size)).fillMaxHeight()) {
                    actions.forEach { action ->
                        Box(
                            modifier = Modifier
                                .width(actionWidth)
                                .fillMaxHeight()
                                .background(action.backgroundColor)
                                .clickable(enabled = action.enabled, onClick = action.onClick),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A disabled action is drawn at 38% alpha, and its clickable is turned
                            // off.
                            val contentColor = action.contentColor.copy(alpha = if (action.enabled) 1f else .38f)
                            // An icon takes priority and uses the label as its content
                            // description; otherwise the text is shown.
                            if (action.icon != null) {
                                Icon(action.icon, contentDescription = action.label, tint = contentColor)
                            } else {
                                MobileCompatibleText(text = action.text, color = contentColor)
                            }
                        }
                    }
                }
            }
        }
        // Foreground layer: its opaque containerColor background covers the strip until the drag
        // offset shifts it left.
        Box(
            modifier = Modifier
                .offset { IntOffset(state.requireOffset().roundToInt(), 0) }
                .fillMaxWidth()
                .background(containerColor)
                .anchoredDraggable(
                    state = state,
                    reverseDirection = false,
                    orientation = Orientation.Horizontal,
                    enabled = enabled,
                ),
        ) {
            content()
        }
    }
}

private fun setSwipeActions(
    enabled: Boolean,
    actions: List<MobileSwipeAction>,
    semantics: SemanticsPropertyReceiver,
) {
    // A disabled row exposes no custom actions; otherwise there is one per enabled action, which
    // runs onClick and returns true to report the action as handled.
    semantics.customActions = if (!enabled) {
        emptyList()
    } else {
        actions.filter(MobileSwipeAction::enabled).map { action ->
            CustomAccessibilityAction(action.label) {
                action.onClick()
                true
            }
        }
    }
}

/**
 * Closed maps to 0 and revealed to a negative offset, because the content slides left to reveal
 * the strip.
 */
private fun defineAnchors(maxRevealPx: Float, builder: DraggableAnchorsConfig<Boolean>) {
    with(builder) {
        false at 0f
        true at -maxRevealPx
    }
}
