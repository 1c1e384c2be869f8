/*
 * Dispose result that resets the frame throttler when its Compose effect is disposed.
 */
package chan.client.chart

import androidx.compose.runtime.DisposableEffectResult

class ReleaseOnDispose(private val throttler: FrameThrottler) : DisposableEffectResult {
    override fun dispose() {
        throttler.reset()
    }
}
