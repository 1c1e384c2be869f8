/*
 * Zero-argument callback that flushes the given frame throttler each time it is invoked.
 */
package chan.client.chart

internal class ChartFlushCallback(private val throttler: FrameThrottler) : () -> Unit {
    override operator fun invoke() = throttler.flush()
}
