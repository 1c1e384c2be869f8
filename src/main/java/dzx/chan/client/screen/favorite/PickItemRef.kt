package dzx.chan.client.screen.favorite

/**
 * Passes each picked id unchanged to FavoritesState.pick.
 */
internal class PickItemRef(
    private val state: FavoritesState,
) : (String) -> Unit {
    override fun invoke(id: String) = onPick(id)
    private fun onPick(id: String) {
        state.pick(id)
    }
}
