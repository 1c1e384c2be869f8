package dzx.chan.client.screen.favorite

/**
 * Passes each picked chip id unchanged to FavoritesState.search.
 */
internal class PickItemRef(
    private val state: FavoritesState,
) : (String) -> Unit {
    override fun invoke(id: String) = onPick(id)
    private fun onPick(id: String) {
        state.search(id)
    }
}
