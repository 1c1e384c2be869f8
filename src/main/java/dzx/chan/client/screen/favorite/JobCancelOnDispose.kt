/*
 * When the Compose effect is disposed, cancels the stored job, then clears the state.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * 释放时取消并清空保存的 Job。
 */
internal class JobCancelOnDispose(
    private val jobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // With no stored job, nothing is cancelled.
        jobState.value?.cancel()
        jobState.value = null
    }
}
