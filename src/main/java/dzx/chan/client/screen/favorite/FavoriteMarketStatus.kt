/*
 * Immutable value holding display text for one market status, with its tone.
 */
package dzx.chan.client.screen.favorite

data class FavoriteMarketStatus(
    val label: String,
    val title: String,
    val description: String,
    val tone: StatusLevel,
    val dataCheck: String,
)
