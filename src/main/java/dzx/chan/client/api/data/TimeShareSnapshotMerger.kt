/*
 * Merges a newly received snapshot with the cached one, keeping the larger set of warmup bars when
 * both describe the same series.
 */
package dzx.chan.client.api.data

object TimeShareSnapshotMerger {
fun mergeSnapshot(
    existing: TimeShareSnapshotResponse?,
    incoming: TimeShareSnapshotResponse
): TimeShareSnapshotResponse {
    // A missing cache or any change in schemaVersion, code, type or tradeDate means the old warmup
    // bars cannot be reused, so the incoming snapshot wins outright.
    if (existing == null ||
        existing.schemaVersion != incoming.schemaVersion ||
        existing.code != incoming.code ||
        existing.type != incoming.type ||
        existing.tradeDate != incoming.tradeDate
    ) {
        return incoming
    }
    // Keep the existing warmup bars when they cover more than the incoming snapshot
    return if (existing.warmupRequestedCount > incoming.warmupRequestedCount ||
        (existing.warmupRequestedCount == incoming.warmupRequestedCount &&
            existing.warmupBars.size > incoming.warmupBars.size)
    ) {
        // For example, an existing request of 120 against an incoming 60 keeps the existing bars
        // and count, while a full tie keeps the incoming ones.
        incoming.copy(
            warmupBars = existing.warmupBars,
            warmupRequestedCount = existing.warmupRequestedCount
        )
    } else {
        incoming
    }
}
}
