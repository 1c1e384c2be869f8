/*
 * Renders one rule row inside a lazy list by looking up the rule at the given index and passing
 * it, with per-item callbacks, to RuleContent. The selection set and the enabled flag live in
 * shared MutableState, so a write from one row recomposes every row that reads them.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dzx.chan.client.api.data.TradePointAlertRuleResponse

class TradePointRuleItem(
    private val rules: List<TradePointAlertRuleResponse>,
    private val onAccept: (TradePointAlertRuleResponse) -> Unit,
    private val sessionActive: Boolean,
    private val selectedIds: MutableState<Set<String>>,
    private val onToggle: (TradePointAlertRuleResponse, Boolean) -> Unit,
    private val onClick: (TradePointAlertRuleResponse) -> Unit,
    private val enabled: MutableState<Boolean>
) {
    @Composable
    fun renderRuleItem(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index lies outside rules.
        val item = rules[index]
        // Each callback is remembered per item, so a row keeps the same lambda until the item or
        // callback changes.
        val acceptItem = remember(onAccept, item) { { onAccept(item) } }
        val isEnabled = enabled.value
        val isSelected = selectedIds.value.contains(item.id)
        // Adds or removes this rule from the current selection
        val selectItem = remember(selectedIds, item) {
            { checked: Boolean ->
                selectedIds.value = if (checked) selectedIds.value + item.id else selectedIds.value - item.id
            }
        }
        val toggleItem = remember(onToggle, item) { { checked: Boolean -> onToggle(item, checked) } }
        val clickItem = remember(onClick, item) {
            { onClick(item) }
        }

        RuleContent(
            item = item,
            onAccept = acceptItem,
            deleting = isEnabled,
            selected = isSelected,
            sessionActive = sessionActive,
            onSelectedChange = selectItem,
            onToggle = toggleItem,
            onClick = clickItem
        )
    }
}
