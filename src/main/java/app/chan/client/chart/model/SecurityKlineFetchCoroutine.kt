/*
 * Reads a stored kline response from file storage for one security and frequency. It differs from
 * KlineFetchByPeriodCoroutine only in taking the adjustment type as a constructor argument instead
 * of from StandardChartState.
 */
package app.chan.client.chart.model

import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.model.Security
import app.chan.client.util.FileUtil

internal class SecurityKlineFetchCoroutine(
    private val security: Security,
    private val freq: KlineFreq,
    private val adjustmentType: AdjustmentType,
    private val viewModel: ChartViewModel,
) {
    /**
     * Adjustment type is fixed at construction, but the record limit comes from
     * viewModel.limit on every call.
     */
    suspend operator fun invoke(): KlineResponse? {
        // The security type is passed by enum name, while frequency and adjustment type are passed
        // by their codes.
        return FileUtil.readKline(
            securityTypeName = security.type.name,
            klineFreqCode = freq.code,
            adjustmentTypeCode = adjustmentType.code,
            code = security.code,
            maxRecords = viewModel.limit
        )
    }
}
