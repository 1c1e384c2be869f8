/*
 * Wraps one kline cache write as a suspendable callable: the stored request, response, cache
 * token, generation key and record limit are handed to FileUtil.writeKline when invoked.
 */
package chan.client.api

import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.KlineResponse
import app.chan.client.util.FileUtil
import app.chan.client.util.GenerationKey
import kotlinx.coroutines.CoroutineScope

internal class KlineSendLambda(
    private val request: KlineRequest,
    private val response: KlineResponse,
    private val cacheToken: String,
    private val generationKey: GenerationKey,
    private val maxRecords: Int?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Only the request type's name is forwarded, not the whole request; maxRecords passes
        // through as given, including null.
        FileUtil.writeKline(
            request.type.name,
            response,
            cacheToken,
            generationKey,
            maxRecords = maxRecords,
        )
    }
}
