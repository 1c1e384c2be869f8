/*
 * Steps playback from the index after startIndex up to endIndex, waiting delayMillis between
 * steps. The last step stops playing and sets a completion message.
 */
package quant.chan.client.screen.backtest

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class PlaybackLoop(
    private val startIndex: Int,
    private val endIndex: Int,
    private val viewModel: BacktestViewModel,
    private val delayMillis: Long,
    private val recordId: String
) {
    /**
     * With start 3 and end 5, it sets 4, waits, then sets 5 and stops. A start at or past the end
     * does nothing.
     */
    suspend operator fun invoke() = (startIndex + 1..endIndex).forEach { index ->
        // Only advance playback while the same record is still selected
        viewModel.uiState.update {
            if (it.selectedRecordId != recordId) {
                it
            } else {
                it.copy(
                    playbackIndex = index,
                    playing = index < endIndex,
                    message = if (index < endIndex) it.message else "\u56de\u653e\u5b8c\u6210"
                )
            }
        }
        if (index < endIndex) delay(delayMillis)
    }
}
