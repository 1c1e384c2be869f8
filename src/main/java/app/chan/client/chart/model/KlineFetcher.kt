/*
 * Reads klines for the chart's security, frequency and adjustment type through FileUtil.
 */
package app.chan.client.chart.model

import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.model.Security
import app.chan.client.util.FileUtil
import chan.client.api.KlineRecordLimits

class KlineFetcher(
    private val security: Security,
    private val state: StandardChartState,
    private val viewModel: ChartViewModel
) {

    suspend fun requestKlines(): KlineResponse? {
        // The limit comes from viewModel.limit rather than from a request, and a null result is
        // returned unchanged.
        return FileUtil.readKline(
            security.type.name, state.klineFreq.code,
            state.adjustmentType.code, security.code,
            KlineRecordLimits.resolveDefaultMaxRecords(viewModel.limit)
        )
    }
}
