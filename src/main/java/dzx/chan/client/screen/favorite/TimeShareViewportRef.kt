package dzx.chan.client.screen.favorite

import dzx.chan.client.screen.favorites.FavoriteListViewModel

/**
 * Passes chartMidMs and fullTradingHm unchanged to the view model's updateTimeShareViewport.
 */
internal class TimeShareViewportRef(
    private val viewModel: FavoriteListViewModel,
) : (Long, List<String>) -> Unit {
    override fun invoke(chartMidMs: Long, fullTradingHm: List<String>) =
        updateViewport(chartMidMs, fullTradingHm)

    private fun updateViewport(chartMidMs: Long, fullTradingHm: List<String>) {
        viewModel.updateTimeShareViewport(chartMidMs, fullTradingHm)
    }
}
