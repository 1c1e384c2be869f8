package chan.client.api

import dzx.chan.client.api.data.KlineSnapshotRequest
import dzx.chan.client.api.data.KlineSnapshotResponse

/**
 * Posts the request as JSON and returns every outcome as a Result; only cancellation escapes as an
 * exception.
 */
class KlineSnapshotFetch(private val request: KlineSnapshotRequest) {

    /** The snapshot comes in the envelope, as every other call; the session's token goes along when there is one. */
    suspend fun fetch(): Result<KlineSnapshotResponse> =
        apiCall<KlineSnapshotResponse>("/v2/market/kline/snapshot", request, needLogin = false, timeoutMs = 20_000L)
}
