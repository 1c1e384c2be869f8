package dzx.chan.client.userinfo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

val globalKeyboardState = ActiveKeyTracker()

/**
 * Registers [onClosed] with [keyboardState] while this effect is in the composition
 * and unregisters it when the effect leaves or the tracker changes.
 */
@Composable
fun GlobalDialogCloseEffect(
    keyboardState: ActiveKeyTracker = globalKeyboardState,
    onClosed: () -> Unit
) {
    // Callback registered once still calls the latest onClosed without re-registering on every
    // recomposition.
    val currentOnClosed = rememberUpdatedState(onClosed)
    DisposableEffect(keyboardState) {
        val unregister = keyboardState.addIdleCallback {
            currentOnClosed.value.invoke()
        }
        onDispose { unregister() }
    }
}

/**
 * Shows the dialogs collected by [dialogs] and reports to [keyboardState]
 * whether any of them is currently active.
 */
@Composable
fun GlobalDialogHost(
    keyboardState: ActiveKeyTracker = globalKeyboardState,
    dialogs: GlobalPopupRegistry.() -> Unit
) {
    // Identity token for this host, recreated when the tracker changes.
    val owner = remember(keyboardState) { Any() }
    val globalPopups = GlobalPopupRegistry().apply(dialogs).getEntries()

    DisposableEffect(keyboardState, owner) {
        // Disposal reports wantsOpen = false, so a host leaving the composition stops counting as
        // active.
        KeyboardEffectHandle(keyboardState, owner)
    }

    // Runs after every successful composition, keeping the tracker in step with the latest popup
    // list.
    SideEffect {
        keyboardState.update(owner, keyActive = globalPopups.isNotEmpty())
    }

    // Keying by name keeps each popup's state attached to it when the list changes.
    globalPopups.forEach { entry ->
        key(entry.name) {
            entry.content()
        }
    }
}

private class KeyboardEffectHandle(
    private val keyboard: ActiveKeyTracker,
    private val owner: Any
) : DisposableEffectResult {
    override fun dispose() {
        keyboard.update(owner, keyActive = false, notifyIdle = false)
    }
}
