/*
 * Compose disposable-effect result that calls AlertViewModel.reload when disposed, but only if it
 * was built with enabled true.
 */
package app.chan.client

import androidx.compose.runtime.DisposableEffectResult
import chan.client.alert.AlertViewModel

/** 释放时按需重新加载预警。 */
class AlertDisposer(private val enabled: Boolean) : DisposableEffectResult {
    override fun dispose() {
        if (enabled) {
            AlertViewModel.reload()
        }
    }
}
