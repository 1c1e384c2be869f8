/*
 * No-argument click callback that, on each call, passes its fixed state and group to resetGroup;
 * it keeps no other state.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.MutableState
import dzx.chan.client.api.data.FavoriteGroup

internal class SelectGroupAction2(
    private val group: FavoriteGroup,
    private val state: MutableState<FavoriteGroup?>,
) : Function0<Unit> {
    override operator fun invoke() {
        resetGroup(state, group)
    }
}
