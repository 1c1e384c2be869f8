/*
 * Releases the given ChartBinder when Compose disposes the effect that returned this object.
 */
package dzx.chan.client.chart.timeshare

import androidx.compose.runtime.DisposableEffectResult

class BinderDisposable(
    private val binder: ChartBinder
) : DisposableEffectResult {

    override fun dispose() {
        binder.release()
    }
}
