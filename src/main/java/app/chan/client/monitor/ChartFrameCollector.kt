package app.chan.client.monitor

import androidx.compose.runtime.State
import app.chan.client.chart.model.StandardChartState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects [StandardChartState] frames and passes each one to the current value of [chartAction].
 */
internal class ChartFrameCollector(
    private val chartAction: State<suspend (StandardChartState) -> Unit>,
) : FlowCollector<StandardChartState> {

    suspend fun emitFrame(frame: StandardChartState) {
        // Reads chartAction.value per frame, so a lambda replaced mid-collection applies from the
        // next frame.
        chartAction.value(frame)
    }

    override suspend fun emit(value: StandardChartState) {
        emitFrame(value)
    }
}
