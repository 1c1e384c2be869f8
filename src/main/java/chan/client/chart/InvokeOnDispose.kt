/*
 * Dispose result that runs the supplied action when its effect ends; a null action makes disposal
 * do nothing.
 */
package chan.client.chart

import androidx.compose.runtime.DisposableEffectResult

class InvokeOnDispose(private val action: (() -> Unit)?) : DisposableEffectResult {
    override fun dispose() {
        action?.invoke()
    }
}
