/*
 * On disposal, clears the handler's keyListener so keys stop being forwarded; a null handler is
 * skipped.
 */
package dzx.chan.client.chart.timeshare

import androidx.compose.runtime.DisposableEffectResult

class ListenerDisposable(
    private val handler: ArrowKeyHandler?
) : DisposableEffectResult {

    override fun dispose() {
        handler?.keyListener = null
    }
}
