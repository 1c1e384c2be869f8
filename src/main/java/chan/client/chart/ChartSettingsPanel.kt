/*
 * Shows a settings panel over the chart that closes when the user taps outside it. One
 * MutableTransitionState drives the panel's AnimatedVisibility and, on mobile, also keeps the
 * scrim until the slide-out ends. On mobile the panel rises from the bottom; otherwise a 350dp
 * column slides in from the right. The panel closes only when the caller sets showDialog false,
 * typically in onDismiss.
 */
package chan.client.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.chan.client.theme.AppPopupStyle
import kotlin.ranges.coerceAtLeast

@Composable
fun ChartSettingsPanel(
    showDialog: Boolean,
    mobile: Boolean,
    onDismiss: () -> Unit,
    mobileTopInset: Dp? = null,
    content: @Composable () -> Unit,
) {
    // Keyed on mobile, so switching layout rebuilds the state. On mobile it starts hidden so that
    // showDialog = true animates in; elsewhere it starts at showDialog and appears without
    // sliding.
    val transitionState = androidx.compose.runtime.remember(mobile) {
        androidx.compose.animation.core.MutableTransitionState(if (mobile) false else showDialog)
    }
    // Reruns when showDialog changes or the state is rebuilt, setting the target that makes
    // AnimatedVisibility play enter or exit.
    androidx.compose.runtime.LaunchedEffect(showDialog, transitionState) {
        transitionState.targetState = showDialog
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // On mobile, currentState stays true until the exit slide finishes, keeping the scrim
        // behind the closing panel; elsewhere the scrim vanishes at once.
        if (showDialog || (mobile && transitionState.currentState)) {
            val interactionSource = androidx.compose.runtime.remember { MutableInteractionSource() }
            // Catches clicks outside the panel, with no ripple; off mobile it is transparent but
            // still dismisses.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(if (mobile) AppPopupStyle.scrimColor else Color.Transparent)
                    .clickable(interactionSource = interactionSource, indication = null, onClick = onDismiss),
            )
        }

        // Negative insets are clamped to 0dp, since padding rejects negative values.
        val panelModifier = if (mobile && mobileTopInset != null) {
            Modifier
                .fillMaxSize()
                .padding(top = mobileTopInset.coerceAtLeast(0.dp))
        } else if (mobile) {
            // Takes 85% of the height, e.g. 680dp of an 800dp box.
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f)
                .align(Alignment.BottomCenter)
        } else {
            Modifier
                .width(350.dp)
                .fillMaxHeight()
                .align(Alignment.TopEnd)
        }

        // The offset lambda returns the full height, so the panel starts just below the bottom
        // edge; the horizontal variants start one full width off the right edge.
        val enterTransition = if (mobile) {
            slideInVertically(animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing)) { it }
        } else {
            slideInHorizontally(animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing)) { it }
        }
        val exitTransition = if (mobile) {
            slideOutVertically(animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing)) { it }
        } else {
            slideOutHorizontally(animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing)) { it }
        }

        AnimatedVisibility(
            visibleState = transitionState,
            modifier = panelModifier,
            enter = enterTransition,
            exit = exitTransition,
        ) {
            content()
        }
    }
}
