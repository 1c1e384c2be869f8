/*
 * Suspend wrapper passing the held text to openMessage, the same call ResendTextCoroutine makes.
 */
package dzx.chan.client.message

class SendTextCoroutine(
    private val store: MessageSyncStore,
    private val text: String,
) {
    suspend fun startSuspend() {
        store.openMessage(text)
    }
}
