/*
 * Invoking passes the held item's id to the callback, unless silent is true, in which case nothing
 * happens.
 */
package dzx.chan.client.message

class IdCallbackAction(
    private val silent: Boolean,
    private val callback: (String) -> Unit,
    private val item: MessageItem,
) {
    operator fun invoke() {
        if (!silent) callback(item.id)
    }
}
