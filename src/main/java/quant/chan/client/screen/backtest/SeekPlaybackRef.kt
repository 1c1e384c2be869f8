/*
 * Forwards a playback seek index to the view model.
 */
package quant.chan.client.screen.backtest

internal class SeekPlaybackRef(private val viewModel: BacktestViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.seekPlayback(index)
    }
}
