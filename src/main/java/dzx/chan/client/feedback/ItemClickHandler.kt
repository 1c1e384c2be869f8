/*
 * Click callback that passes the item's id to onSelect only if built with disabled false.
 */
package dzx.chan.client.feedback

import dzx.chan.client.api.data.FeedbackItem

internal class ItemClickHandler(
    private val disabled: Boolean,
    private val onSelect: (String) -> Unit,
    private val item: FeedbackItem
) : () -> Unit {
    override fun invoke() {
        if (!disabled) onSelect(item.id)
    }
}
