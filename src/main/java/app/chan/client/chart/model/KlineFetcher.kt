package app.chan.client.chart.model

import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.KlineResponse
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class KlineFetcher(private val viewModel: ChartViewModel, private val request: Ref.ObjectRef<KlineRequest>, private val response: KlineResponse) {

    /**
     * The frequency is read from the ref when this runs, not when it was created.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<MarketData> {
        return viewModel.buildBars(request.element.freq, response)
    }
}
