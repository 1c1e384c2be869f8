/*
 * Suspend wrapper that calls loadPage with page fixed at 1 and the held text.
 */
package dzx.chan.client.message

class SendTypedTextCoroutine(
    private val store: MessageSyncStore,
    private val text: String,
) {
    suspend fun startSuspend() {
        store.loadPage(1, text)
    }
}
