/*
 * Clears stored kline data for one security and chart frequency, under a limit resolved from the
 * request.
 */
package app.chan.client.chart.model

import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.model.Security
import app.chan.client.util.FileUtil
import chan.client.api.KlineRecordLimits

class KlineCacheRefresher(
    private val security: Security,
    private val state: StandardChartState,
    private val request: KlineRequest
) {

    /** 刷新K线缓存 */
    suspend fun refreshKlineCache() {
        // Unlike the readKline calls, no adjustment code is passed here.
        FileUtil.clearKlineCache(
            security.type.name, state.klineFreq.code, security.code,
            KlineRecordLimits.resolveDefaultMaxRecords(request.maxRecords)
        )
    }
}
