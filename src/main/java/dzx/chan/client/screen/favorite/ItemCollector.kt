/*
 * Turns each MQTT message collected from a flow into a FavoritesAction.MqttMessageAction and hands
 * it to the favorites list view model's onAction, one call per emitted value.
 */
package dzx.chan.client.screen.favorite

import dzx.chan.client.mqtt.MqttMessage2
import dzx.chan.client.screen.favorites.FavoriteListViewModel
import dzx.chan.client.screen.favorites.FavoritesAction
import kotlinx.coroutines.flow.FlowCollector

internal class ItemCollector(private val viewModel: FavoriteListViewModel) : FlowCollector<MqttMessage2> {

    override suspend fun emit(value: MqttMessage2) {
        collectItem(value)
    }

    private fun collectItem(item: MqttMessage2) {
        viewModel.onAction(FavoritesAction.MqttMessageAction(item))
    }
}
