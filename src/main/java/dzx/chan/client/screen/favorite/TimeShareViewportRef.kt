package dzx.chan.client.screen.favorite

import dzx.chan.client.screen.favorites.FavoriteListViewModel

/**
 * Passes the epoch and the visible rows' keys unchanged to the view model's updateSubscribedTopics.
 */
internal class TimeShareViewportRef(
    private val viewModel: FavoriteListViewModel,
) : (Long, List<String>) -> Unit {
    override fun invoke(chartMidMs: Long, fullTradingHm: List<String>) =
        updateViewport(chartMidMs, fullTradingHm)

    private fun updateViewport(chartMidMs: Long, fullTradingHm: List<String>) {
        viewModel.updateSubscribedTopics(chartMidMs, fullTradingHm)
    }
}
