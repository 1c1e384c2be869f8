/*
 * Reads a stored kline response from local files for one security, keyed by security type name,
 * frequency code, adjustment code and security code.
 */
package app.chan.client.chart.model

import chan.client.api.KlineRecordLimits
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.model.Security
import app.chan.client.util.FileUtil

internal class FetchKlineLambda(
    private val security: Security,
    private val request: KlineRequest
) {
    suspend operator fun invoke(): KlineResponse? {
        // The request's maxRecords passes through KlineRecordLimits before the read, and a null
        // result is returned unchanged.
        return FileUtil.readKline(
            security.type.name,
            request.freq.code,
            request.adjustmentType.code,
            security.code,
            KlineRecordLimits.resolveDefaultMaxRecords(request.maxRecords)
        )
    }
}
