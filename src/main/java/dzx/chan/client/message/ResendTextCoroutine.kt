/*
 * Suspend wrapper that passes the held text to the store's openMessage when started.
 */
package dzx.chan.client.message

class ResendTextCoroutine(
    private val store: MessageSyncStore,
    private val text: String,
) {
    suspend fun startSuspend() {
        store.openMessage(text)
    }
}
