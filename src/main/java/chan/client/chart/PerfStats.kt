/*
 * Keeps process-wide counters of chart rendering events; each record call increments its one
 * counter only while the enabled flag is set.
 */
package chan.client.chart

/**
 * 图表渲染性能计数（开关开启时累积，否则所有方法都是空操作）。
 */
object PerfStats {
    private var enabled = false

    private var frames = 0L
    private var skips = 0L
    private var drops = 0L
    private var posts = 0L
    private var retries = 0L
    private var swaps = 0L
    private var syncs = 0L
    private var idles = 0L

    /**
     * FrameThrottler calls this for every incoming gesture event, before any throttling.
     */
    fun recordFrame() {
        if (enabled) frames++
    }

    /**
     * FrameThrottler calls this just before handing a merged frame to its callback.
     */
    fun recordSkip() {
        if (enabled) skips++
    }

    fun recordDrop() {
        if (enabled) drops++
    }

    fun recordPost() {
        if (enabled) posts++
    }

    fun recordRetry() {
        if (enabled) retries++
    }

    fun recordSwap() {
        if (enabled) swaps++
    }

    fun recordSync() {
        if (enabled) syncs++
    }

    fun recordIdle() {
        if (enabled) idles++
    }

}
