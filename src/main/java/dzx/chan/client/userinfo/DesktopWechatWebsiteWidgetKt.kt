package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.awt.LocalAwtWindow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import dzx.chan.client.api.data.WxWebsiteLoginChallenge
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Gives each attached component a distinct id, starting at 1.
 */
private val idCounter = AtomicLong()

/**
 * WeChat website login view backed by a native component that is placed over the widget's bounds.
 * [onFailure] is invoked when the window or bridge is unavailable, when no window handle and
 * layout bounds appear in time, or when the bridge reports a failed status.
 *
 * @param challenge the login challenge whose authorization URL and redirect URI are attached.
 * @param bridge attaches, places, polls and detaches the native component.
 * @param inLogicalPoints whether widget bounds are divided by the window's default scale
 * transform before placement; when false, placement also follows window moves.
 * @param onFailure invoked when the view cannot be shown.
 */
@Composable
fun DesktopWechatWebsiteWidget(
    challenge: WxWebsiteLoginChallenge,
    bridge: SlotManager,
    inLogicalPoints: Boolean,
    onFailure: () -> Unit,
) {
    val window = LocalAwtWindow.current
    // Lets the running effect call the latest callback without restarting when the caller passes a
    // new lambda.
    val onFailureState by rememberUpdatedState(onFailure)
    val bounds = remember { mutableStateOf<Rect?>(null) }
    // Keyed on the challenge state so a new challenge shows the indicator again.
    val loading = remember(challenge.state) { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .widthIn(max = 400.dp)
            .fillMaxWidth()
            .height(430.dp)
            .onGloballyPositioned { bounds.value = it.boundsInWindow() },
        contentAlignment = Alignment.Center,
    ) {
        // The indicator stays until the bridge first reports a positive status.
        if (!loading.value) {
            CircularProgressIndicator()
        }
    }

    LaunchedEffect(challenge.state, window, bridge) {
        if (window == null || !bridge.isReady()) {
            onFailureState()
            return@LaunchedEffect
        }
        // Wait until the window has a native handle and the widget has non-empty bounds.
        var handle = 0L
        val jawtWindow = withTimeoutOrNull(3000L) {
            while (true) {
                // True only when bounds are known and non-empty; a null or empty rectangle keeps
                // the loop waiting.
                if (handle != 0L && !bounds.value?.isEmpty.let { it == null || it != false }) {
                    return@withTimeoutOrNull true
                }
                handle = if (!window.isShowing) {
                    0L
                } else {
                    runCatching {
                        when (window) {
                            is ComposeWindow -> window.windowHandle
                            is ComposeDialog -> window.windowHandle
                            else -> 0L
                        }
                    }.getOrDefault(0L)
                }
                // Both conditions now hold, so skip the delay and let the next pass return at
                // once.
                if (handle != 0L && bounds.value?.isEmpty == false) {
                    continue
                }
                delay(50)
            }
        }
        // A timeout yields null, which also counts as failure.
        if (jawtWindow != true || handle == 0L) {
            onFailureState()
            return@LaunchedEffect
        }
        val id = idCounter.incrementAndGet()
        bridge.attach(id, handle, challenge.authorizationUrl, challenge.redirectUri)
        fun place(componentBounds: Rect) {
            // With a 1.5 default transform, bounds left 300 and width 600 become 200 and 400.
            val transform = window.graphicsConfiguration.defaultTransform
            val scaleX = if (inLogicalPoints) transform.scaleX else 1.0
            val scaleY = if (inLogicalPoints) transform.scaleY else 1.0
            bridge.place(
                id,
                componentBounds.left / scaleX,
                componentBounds.top / scaleY,
                (componentBounds.right - componentBounds.left) / scaleX,
                (componentBounds.bottom - componentBounds.top) / scaleY,
            )
        }
        val relocation = object : ComponentAdapter() {
            override fun componentMoved(event: ComponentEvent) {
                bounds.value?.let { place(it) }
            }
        }
        // Only physical-pixel placement follows window moves; the listener is removed in the
        // finally block below.
        if (!inLogicalPoints) {
            window.addComponentListener(relocation)
        }
        try {
            coroutineScope {
                val tracking = launch {
                    snapshotFlow { bounds.value }
                        .collect { componentBounds -> componentBounds?.let { place(it) } }
                }
                try {
                    // Negative status means failure; positive means the content is shown.
                    while (true) {
                        val status = bridge.status(id)
                        if (status < 0) {
                            onFailureState()
                            break
                        }
                        if (status > 0) {
                            loading.value = true
                        }
                        delay(200)
                    }
                } finally {
                    // The collector never ends on its own; without cancelling it, coroutineScope
                    // would not return after a failed status.
                    tracking.cancel()
                }
            }
        } finally {
            if (!inLogicalPoints) {
                window.removeComponentListener(relocation)
            }
            // Runs on failure and also on cancellation, when a key changes or the widget leaves
            // composition, so the component is always detached.
            bridge.detach(id)
        }
    }
}
