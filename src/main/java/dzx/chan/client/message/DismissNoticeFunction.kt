/*
 * Wraps the store so invoking it, or calling dismiss, clears sync state.
 */
package dzx.chan.client.message

internal class DismissNoticeFunction(private val store: MessageSyncStore) : () -> Unit {
    override fun invoke() {
        dismiss()
    }

    fun dismiss() = store.clearSyncState()
}
