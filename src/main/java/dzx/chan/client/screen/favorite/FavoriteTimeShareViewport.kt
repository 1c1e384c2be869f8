package dzx.chan.client.screen.favorite

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow

/**
 * Reports the favorite keys visible in [listState] to [onChanged] whenever they change,
 * and reports an empty list when the effect leaves the composition.
 */
@Composable
fun ObserveFavoriteTimeShareViewport(
    listState: LazyListState,
    accountEpoch: Long,
    preferredKey: String? = null,
    toFavoriteKey: (String) -> String = { it },
    onChanged: (Long, List<String>) -> Unit
) {
    val preferredKeyState = rememberUpdatedState(preferredKey)
    val toFavoriteKeyState = rememberUpdatedState(toFavoriteKey)
    val onChangedState = rememberUpdatedState(onChanged)
    LaunchedEffect(listState, accountEpoch) {
        // Reading the State values inside the flow re-emits when the preferred key or mapper
        // changes. Only lists that differ from the previous one are emitted.
        snapshotFlow {
            listState.layoutInfo.run {
                visibleKeys(
                    visibleItemsInfo,
                    viewportStartOffset,
                    viewportEndOffset,
                    preferredKeyState.value,
                    toFavoriteKeyState.value
                )
            }
        }.collect { keys -> onChangedState.value(accountEpoch, keys) }
    }
    DisposableEffect(listState, accountEpoch) {
        // Runs with this effect's epoch, so on an epoch change the old epoch is cleared first.
        onDispose { onChangedState.value(accountEpoch, emptyList()) }
    }
}

/**
 * Maps the string keys of items overlapping the viewport through [toFavoriteKey].
 * If [preferredKey] is among the results, it is moved to the front.
 */
fun visibleKeys(
    items: List<LazyListItemInfo>,
    viewportStart: Int,
    viewportEnd: Int,
    preferredKey: String?,
    toFavoriteKey: (String) -> String
): List<String> {
    val keys = ArrayList<String>()
    items.forEach { item ->
        val key = item.key as? String
        // Partial overlap counts, and non-String keys and zero-size items are skipped. With a
        // viewport of 0..100, an item at offset 90 with size 20 is included.
        val mappedKey = key
            ?.takeIf { candidate ->
                item.size > 0 &&
                    item.offset < viewportEnd &&
                    item.offset + item.size > viewportStart
            }
            ?.let(toFavoriteKey)
        if (mappedKey != null) {
            keys += mappedKey
        }
    }
    // Every copy of the preferred key is dropped before it is put in front, so a key that several
    // items map to appears once. For example, [a, b, a] with preferred a becomes [a, b].
    return preferredKey
        ?.takeIf(keys::contains)
        ?.let { listOf(it) + keys.filterNot { key -> key == it } }
        ?: keys
}
