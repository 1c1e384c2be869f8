/*
 * Merges rapid submissions so that the callback receives only the newest value, at most once per
 * frame interval inside the frame loop. submit stores the value in a Slot and starts one
 * frame-driven coroutine if none is active. flush delivers any pending value immediately, and
 * cancel discards it. The generation counter stops a finished, stale job from clearing a newer
 * job.
 */
package chan.client.chart

import androidx.compose.runtime.Stable
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Stable
class FrameThrottler2<T>(
  private val scope: CoroutineScope,
  fps: Int,
  private val callback: (T) -> Unit
) {
  private val slot = Slot<T>()
  // Minimum spacing between callbacks: 90% of the frame period for the given rate
  private val intervalNanos = (1_000_000_000.0 / fps.coerceIn(1, 120) * 0.9).toLong()
  private var lastFrameNanos: Long? = null
  private var job: Job? = null
  private var generation = 0L

  fun submit(value: T) {
    PerfStats.recordRetry()
    slot.set(value)
    if (job?.isActive == true) return
    val launchedGeneration = ++generation
    job = scope.launch {
      var pendingFrameNanos: Long? = null
      try {
        while (true) {
          pendingFrameNanos?.let { frameNanos ->
            // Frames arriving before the interval has elapsed are skipped
            if (lastFrameNanos == null || frameNanos - lastFrameNanos!! >= intervalNanos) {
              slot.take()?.let { latest ->
                PerfStats.recordSwap()
                callback(latest)
              }
              lastFrameNanos = frameNanos
            }
          }
          // The loop ends once the slot is empty, so the job only stays alive while a value is
          // pending.
          if (!slot.isSet()) break
          pendingFrameNanos = withFrameNanos { it }
        }
      } finally {
        // This check matters after flush or cancel bumps the generation. Without it, the old job's
        // finally would null out a job launched later.
        if (launchedGeneration == generation) {
          job = null
        }
      }
    }
  }

  fun flush() {
    ++generation
    job?.cancel()
    job = null
    slot.take()?.let { latest ->
      PerfStats.recordSwap()
      callback(latest)
    }
  }

  fun cancel() {
    ++generation
    job?.cancel()
    job = null
    slot.clear()
    lastFrameNanos = null
  }
}
