/*
 * Composable row for a lazy security list: it reads the item at the index, highlights it when the
 * index matches the highlight state, and wires a per-row selection action.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dzx.chan.client.model.Security

internal class SecurityListItem(
    private val items: List<Any?>,
    private val queryState: MutableState<String>,
    private val flag: Boolean,
    private val onSelect: (Security) -> Unit,
    private val highlightIndexState: MutableIntState,
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // Every element of items must be a Security, or this cast throws.
        val security = items[index] as Security
        // The highlight state is read here during composition.
        val highlighted = index == getHighlightIndexState(highlightIndexState)
        SearchResultItemState(
            security = security,
            highlighted = highlighted,
            onSelect = SelectSecurityAction(security, flag, onSelect, queryState),
        )
    }

}
