package app.chan.client.sync

import kotlin.time.TimeSource

/** 초기화 시점부터 측정한 경과 시간(밀리초)을 반환 */
object MonotonicClock {
    /**
     * The mark is taken on first access to the object, so times count from then and ignore
     * wall-clock changes.
     */
    private val startMark = TimeSource.Monotonic.markNow()

    fun elapsedMillis(): Long {
        return startMark.elapsedNow().inWholeMilliseconds
    }
}
