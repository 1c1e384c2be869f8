/*
 * Reads a stored kline response from file storage using only the fields of the request held in the
 * holder. Whatever request the holder's element points to when invoked is the one read, including
 * its own record limit.
 */
package app.chan.client.chart.model

import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.KlineResponse
import app.chan.client.util.FileUtil
import kotlin.jvm.internal.Ref

internal class KlineFetchCoroutine(
    private val request: Ref.ObjectRef<KlineRequest>,
) {
    suspend operator fun invoke(): KlineResponse? {
        return FileUtil.readKline(
            securityTypeName = request.element.type.name,
            klineFreqCode = request.element.freq.code,
            adjustmentTypeCode = request.element.adjustmentType.code,
            code = request.element.code,
            maxRecords = request.element.maxRecords
        )
    }
}
