/*
 * No-argument function that stops playback through the view model.
 */
package quant.chan.client.screen.backtest

internal class StopPlaybackRef(private val viewModel: BacktestViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.stopPlayback()
    }
}
