package dzx.chan.client.mobile.components

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** Calls the reveal action when the target is revealed, else the close action once settled at rest. */
internal class SwipeStateCollector(
    private val revealAction: State<() -> Unit>,
    private val closeAction: State<() -> Unit>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        onSwipeStateChanged(value)
    }

    /**
     * Reveal wins whenever the target is revealed. Close waits for offset 0, so an animation
     * toward closed does not call it early.
     */
    private fun onSwipeStateChanged(state: Pair<Boolean, Boolean>) {
        if (state.first) revealActionOf(revealAction).invoke()
        else if (state.second) closeActionOf(closeAction).invoke()
    }
}

private fun revealActionOf(state: State<() -> Unit>): () -> Unit = state.value

private fun closeActionOf(state: State<() -> Unit>): () -> Unit = state.value
