/*
 * Reads klines with the same key as KlineFetcher, but caps the count by the limit resolved from
 * the request's maxRecords.
 */
package app.chan.client.chart.model

import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.model.Security
import app.chan.client.util.FileUtil
import chan.client.api.KlineRecordLimits

class KlineRequestLoader(
    private val security: Security,
    private val state: StandardChartState,
    private val request: KlineRequest
) {

    /** 按请求的最大条数请求K线 */
    suspend fun fetchKlineLimited(): KlineResponse? {
        // Returns null whenever FileUtil.readKline does, so the caller must handle that.
        return FileUtil.readKline(
            security.type.name, state.klineFreq.code,
            state.adjustmentType.code, security.code,
            KlineRecordLimits.resolveDefaultMaxRecords(request.maxRecords)
        )
    }
}
