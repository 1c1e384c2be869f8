/*
 * Builds market data from an already fetched kline response through the view model. The frequency
 * comes from the request holder's element when invoked, not when constructed.
 */
package app.chan.client.chart.model

import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.KlineResponse
import kotlin.jvm.internal.Ref

internal class KlineBuildCoroutine(
    private val viewModel: ChartViewModel,
    private val request: Ref.ObjectRef<KlineRequest>,
    private val response: KlineResponse,
) {
    suspend operator fun invoke(): List<MarketData> {
        return viewModel.buildMarketData(request.element.freq, response)
    }
}
