/*
 * Defines the closed set of favorites-screen actions as a sealed hierarchy. Cases without data are
 * singleton objects; each other case is a data class carrying a payload, such as a full item list,
 * a broker message, or an update function.
 */
package dzx.chan.client.screen.favorites

import dzx.chan.client.api.data.FavoriteItem
import dzx.chan.client.model.Security
import dzx.chan.client.mqtt.MqttMessage2

sealed class FavoritesAction {
    object Reset : FavoritesAction()

    data class FavoriteItemsChange(val favoriteItemList: List<FavoriteItem>) : FavoritesAction()

    data class MqttMessageAction(val message: MqttMessage2) : FavoritesAction()


    /**
     * The target item is identified by the code and type pair. Because `update` is a function,
     * data-class equality compares it by reference, so two actions with identical-looking lambdas
     * are not equal.
     */
    data class FavoriteItemUpdate(
        val securityCode: String,
        val securityType: String,
        val update: (FavoriteItem) -> FavoriteItem
    ) : FavoritesAction()

    /**
     * Selects items by a topic string instead of by code and type; the same reference-equality
     * rule applies to `update`.
     */
    data class FavoriteItemUpdateByTopic(
        val topic: String,
        val update: (FavoriteItem) -> FavoriteItem
    ) : FavoritesAction()

    /**
     * By default, no success notice is requested and the group set is empty.
     */
    data class FavoritesToggle(
        val add: Boolean,
        val security: Security,
        val notifyOnSuccess: Boolean = false,
        /**
         * 添加到哪些自选分组（多条目）。
         */
        val groupIds: Set<String> = emptySet()
    ) : FavoritesAction()

    data class SecurityPinned(val security: Security, val pinned: Boolean) : FavoritesAction()

    /**
     * Both positions are plain Ints and are not range-checked here.
     */
    data class FavoriteItemReorder(
        val fromIndex: Int,
        val toIndex: Int,
    ) : FavoritesAction()

    object Clear : FavoritesAction()

}
