/*
 * Toggle handler that adds the rule's id to the shared selected-id set when checked and removes it
 * when unchecked.
 */
package dzx.chan.client.userinfo

import androidx.compose.runtime.MutableState
import dzx.chan.client.api.data.TradePointAlertRuleResponse

class SelectionToggleHandler(
    private val response: TradePointAlertRuleResponse,
    private val selectedIds: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onToggle(checked)
    }

    private fun onToggle(checked: Boolean) {
        // A new set is assigned rather than mutated, so state readers see the change, and adding a
        // present id changes nothing.
        selectedIds.value = if (checked) selectedIds.value + response.id else selectedIds.value - response.id
    }
}
