package chan.client.chart

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 把 [GestureTracker] 累积的手势数据按帧节流后交给 [callback]。
 *
 * 每次 [onFrame] 都先把输入累积到 tracker；若有待处理的手势且没有活动的循环，
 * 就启动一个 coroutine，在每个帧时刻检查：距上次交付不足 [intervalNanos] 则跳过该帧，
 * 否则取出合并后的帧交给 [callback]。tracker 中不再有手势时循环结束。
 */
@Stable
class FrameThrottler(
    private val scope: CoroutineScope,
    fps: Int,
    private val callback: (ChartGestureFrame) -> Unit,
) {
    private val tracker = GestureTracker()
    /** 目标 [fps]（限制在 1..120）对应帧间隔的 0.9 倍，单位纳秒。 */
    private val intervalNanos = (1_000_000_000.0 / fps.coerceIn(1, 120) * 0.9).toLong()
    private var lastFrameTime: Long? = null
    private var job: Job? = null
    /** 已安排/正在运行的帧循环的代次号；只有当前循环才能清理 [job]。
     *  用于防止 reset/flush 之后被取消的旧 coroutine 误清理由新 [onFrame] 启动的新 [job]。 */
    private var frameCounter: Long = 0L

    fun onFrame(centroid: Offset, pan: Offset, zoomFactor: Float) {
        PerfStats.recordFrame()
        tracker.accumulate(centroid, pan, zoomFactor)
        // A loop starts only when none is active, so at most one loop drains the tracker.
        if (tracker.hasGesture() && (job == null || !job!!.isActive)) {
            val my = ++frameCounter
            job = scope.launch {
                try {
                    while (tracker.hasGesture()) {
                        val frameTime = withFrameNanos { it }
                        val last = lastFrameTime
                        // A null last time, as after reset, delivers on the first frame.
                        if (last == null || frameTime - last >= intervalNanos) {
                            tracker.takeFrame()?.let {
                                PerfStats.recordSkip()
                                callback(it)
                            }
                            // This is updated even when takeFrame yields nothing, so the next
                            // delivery waits a full interval.
                            lastFrameTime = frameTime
                        }
                    }
                } finally {
                    if (my == frameCounter) job = null
                }
            }
        }
    }

    /** 取消等待中的节流循环，立刻把累积的 pan+zoom 一次性交给 [callback]。 */
    fun flush() {
        // 递增代次号，使任何已取消但尚未完成的旧 onFrame coroutine 的 finally，
        // 都不能覆盖随后由新 onFrame 启动的新 coroutine。
        frameCounter++
        job?.cancel()
        job = null
        tracker.takeFrame()?.let {
            PerfStats.recordSkip()
            callback(it)
        }
    }

    fun reset() {
        // 递增代次号：被取消但尚未完成的旧 coroutine 不能在其 finally 中清理新 job 引用。
        frameCounter++
        job?.cancel()
        job = null
        tracker.reset()
        lastFrameTime = null
    }
}
