/*
 * Reads a stored kline response from file storage for one security and frequency. The adjustment
 * type comes from the chart state and the record limit from the view model, both read on each
 * call. The result is nullable.
 */
package app.chan.client.chart.model

import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.model.Security
import app.chan.client.util.FileUtil

internal class KlineFetchByPeriodCoroutine(
    private val security: Security,
    private val freq: KlineFreq,
    private val state: StandardChartState,
    private val viewModel: ChartViewModel,
) {
    suspend operator fun invoke(): KlineResponse? {
        return FileUtil.readKline(
            securityTypeName = security.type.name,
            klineFreqCode = freq.code,
            adjustmentTypeCode = state.adjustmentType.code,
            code = security.code,
            maxRecords = viewModel.limit
        )
    }
}
