/*
 * Calling an instance like a function runs clearPending on the held store, without suspending.
 */
package dzx.chan.client.message

class CloseDetailReference(
    private val store: MessageSyncStore,
) {
    operator fun invoke() {
        store.clearPending()
    }
}
