package dzx.chan.client.screen.favorite

import androidx.compose.runtime.MutableState
import dzx.chan.client.api.data.FavoriteGroup
import dzx.chan.client.screen.favorites.FavoriteGroupSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs [handler] for [groups] unless a save is already running; [onDone] follows a saved change.
 */
internal fun CoroutineScope.launchIfIdle(
    loading: MutableState<Boolean>,
    handler: suspend (FavoriteGroupSession, List<FavoriteGroup>) -> Boolean,
    session: FavoriteGroupSession,
    groups: List<FavoriteGroup>,
    onDone: () -> Unit,
) {
    if (loading.value) return
    loading.value = true
    launch {
        try {
            if (handler(session, groups)) onDone()
        } finally {
            loading.value = false
        }
    }
}

/** Selects [group], or clears the selection when it is already the selected one. */
internal fun resetGroup(state: MutableState<FavoriteGroup?>, group: FavoriteGroup) {
    state.value = if (state.value?.id == group.id) null else group
}
