/*
 * No-argument function that starts playback through the view model.
 */
package quant.chan.client.screen.backtest

internal class StartPlaybackRef(private val viewModel: BacktestViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startPlayback()
    }
}
