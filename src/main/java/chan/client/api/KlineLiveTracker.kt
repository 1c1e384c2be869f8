/*
 * Tracks a live K-line quote stream's position as a stream epoch, a revision and a finalized
 * sequence, and classifies each incoming quote. onQuote drops stale quotes, accepts ones that move
 * forward, and asks for RECONCILE on an epoch switch or a gap in finalized sequence numbers.
 * decideReconcile records a pending target cursor and limits RECONCILE to one per cooldown window.
 * advance applies confirmed cursors and clears the pending target once it is reached, while reset
 * replaces all state. Epochs are Strings, so every epoch ordering here is lexicographic.
 */
package chan.client.api

import dzx.chan.client.model.QuoteData
import kotlin.time.TimeSource

class KlineLiveTracker(
    private val clock: () -> Long = TimeSource.Monotonic.markNow().let { mark -> { mark.elapsedNow().inWholeMilliseconds } },
) {
    private var streamEpoch: String? = null
    private var lastRevision: Long? = null
    private var lastFinalizedSequence: Long? = null
    // This is the reconcile target. It is non-null from the first RECONCILE decision until advance
    // receives a cursor at or past it.
    private var lastContinuousCursor: dzx.chan.client.api.data.KlineLiveCursor? = null

    // 下一次允许发出 RECONCILE 的时间点（clock 的毫秒值）
    private var lastReconcileMs: Long = 0L

    // This returns true when the given cursor is at or past the local position. It returns false
    // for a null cursor, or when either side has no epoch.
    fun isBehind(cursor: dzx.chan.client.api.data.KlineLiveCursor?): Boolean {
        cursor ?: return false
        return isAtLeast(
            left = cursor,
            right = dzx.chan.client.api.data.KlineLiveCursor(
                streamEpoch = streamEpoch,
                lastRevision = lastRevision,
                lastFinalizedSequence = lastFinalizedSequence,
            ),
        )
    }

    // Clearing the cooldown along with the pending target means the next reconcile decision emits
    // RECONCILE immediately.
    fun reset(cursor: dzx.chan.client.api.data.KlineLiveCursor?) {
        streamEpoch = cursor?.streamEpoch
        lastRevision = cursor?.lastRevision
        lastFinalizedSequence = cursor?.lastFinalizedSequence
        lastContinuousCursor = null
        lastReconcileMs = 0L
    }

    /**
     * 按已确认的 cursor 推进本地位置；cursor 追上待补差位置时清除待补差状态。
     */
    fun advance(cursor: dzx.chan.client.api.data.KlineLiveCursor?) {
        // This is compared against the pending target rather than the local position. It runs
        // before the null-epoch and stale-epoch returns below, so such a cursor can still clear
        // it.
        val pending = lastContinuousCursor
        if (cursor != null && pending != null && isAtLeast(cursor, pending)) {
            lastContinuousCursor = null
        }
        cursor ?: return
        val newEpoch = cursor.streamEpoch ?: return
        val oldEpoch = streamEpoch
        if (oldEpoch != null && newEpoch < oldEpoch) return
        // A newer epoch replaces revision and sequence outright, nulls included. Within the same
        // epoch each value only rises via maxOf.
        if (oldEpoch != newEpoch) {
            streamEpoch = newEpoch
            lastRevision = cursor.lastRevision
            lastFinalizedSequence = cursor.lastFinalizedSequence
        } else {
            cursor.lastRevision?.let { rev ->
                lastRevision = maxOf(lastRevision ?: rev, rev)
            }
            cursor.lastFinalizedSequence?.let { seq ->
                lastFinalizedSequence = maxOf(lastFinalizedSequence ?: seq, seq)
            }
        }
    }

    // Missing revision or sequence counts as -1. For example, (e, 5, 3) against (e, 5, null) gives
    // 5 >= 5 and 3 >= -1, so the result is true.
    private fun isAtLeast(
        left: dzx.chan.client.api.data.KlineLiveCursor,
        right: dzx.chan.client.api.data.KlineLiveCursor,
    ): Boolean {
        val leftEpoch = left.streamEpoch ?: return false
        val rightEpoch = right.streamEpoch ?: return false
        if (leftEpoch != rightEpoch) return leftEpoch > rightEpoch
        val leftRevision = left.lastRevision ?: -1L
        val rightRevision = right.lastRevision ?: -1L
        if (leftRevision < rightRevision) return false
        val leftFinalized = left.lastFinalizedSequence ?: -1L
        val rightFinalized = right.lastFinalizedSequence ?: -1L
        return leftFinalized >= rightFinalized
    }

    // For example, a first call at now = 1000 returns RECONCILE and sets the next allowed time to
    // 31000. Another call at 20000, with the target still pending, only moves the target and
    // returns ACCEPT.
    private fun decideReconcile(data: QuoteData): LiveUpdateAction {
        val firstPending = lastContinuousCursor == null
        lastContinuousCursor = dzx.chan.client.api.data.KlineLiveCursor(
            streamEpoch = data.streamEpoch,
            lastRevision = data.revision,
            lastFinalizedSequence = data.finalizedSequence,
        )
        val now = clock()
        return if (firstPending || now >= lastReconcileMs) {
            lastReconcileMs = now + RECONCILE_COOLDOWN_MS
            LiveUpdateAction.RECONCILE
        } else {
            LiveUpdateAction.ACCEPT
        }
    }

    fun onQuote(data: QuoteData): LiveUpdateAction {
        // Quotes without an epoch or revision pass through without touching tracker state.
        val epoch = data.streamEpoch ?: return LiveUpdateAction.ACCEPT
        val revision = data.revision ?: return LiveUpdateAction.ACCEPT
        val oldEpoch = streamEpoch
        if (oldEpoch != null && oldEpoch != epoch) {
            // 只有比当前 epoch 更新时才切换；旧 epoch 一律 IGNORE，不能让新 epoch 被拉回旧值。
            if (epoch < oldEpoch) return LiveUpdateAction.IGNORE
            // The local position is moved to the quote before deciding, so a newer epoch always
            // sets a pending target.
            streamEpoch = epoch
            lastRevision = revision
            lastFinalizedSequence = data.finalizedSequence
            return decideReconcile(data)
        }
        if (oldEpoch == null) streamEpoch = epoch

        val prevRevision = lastRevision
        // An equal revision counts as a duplicate and is dropped.
        if (prevRevision != null && revision <= prevRevision) return LiveUpdateAction.IGNORE

        val finalized = data.finalizedSequence
        val prevFinalized = lastFinalizedSequence
        // 仅在 K 线完成时检查 finalized 序号是否跳号。
        val finalGap = data.finished == true &&
            finalized != null &&
            prevFinalized != null &&
            finalized > prevFinalized + 1L

        // The revision is stored before any reconcile decision. A finalized sequence is only ever
        // raised.
        lastRevision = revision
        if (finalized != null && (prevFinalized == null || finalized > prevFinalized)) {
            lastFinalizedSequence = finalized
        }

        // For example, with prevFinalized 7, a finished quote with sequence 9 triggers this, but
        // one with sequence 8 does not.
        if (finalGap) return decideReconcile(data)

        // 上一次补差尚未被确认且冷却已过时，以最新位置再次补差。
        if (lastContinuousCursor != null && clock() >= lastReconcileMs) {
            return decideReconcile(data)
        }
        return LiveUpdateAction.ACCEPT
    }

    companion object {
        /**
         * This is in milliseconds, which is the unit of clock.
         */
        private const val RECONCILE_COOLDOWN_MS = 30_000L
    }

}
