/*
 * Wraps the view model's playback-speed change as a plain function value that takes a speed.
 */
package quant.chan.client.screen.backtest

internal class ChangeSpeedRef(private val viewModel: BacktestViewModel) : (BacktestPlaybackSpeed) -> Unit {
    override fun invoke(speed: BacktestPlaybackSpeed) {
        viewModel.changePlaybackSpeed(speed)
    }
}
