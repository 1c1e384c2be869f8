/*
 * Pairs a value with an optional MinuteHistoryRegression, which defaults to null.
 */
package chan.client.api

data class SnapshotCacheDecision<T>(
    val value: T,
    val regression: MinuteHistoryRegression? = null
)
