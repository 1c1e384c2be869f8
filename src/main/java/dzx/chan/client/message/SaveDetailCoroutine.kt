/*
 * Suspend wrapper that hands the held detail to the store's markItemRead when started.
 */
package dzx.chan.client.message

class SaveDetailCoroutine(
    private val store: MessageSyncStore,
    private val detail: MessageDetail,
) {
    suspend fun startSuspend() {
        store.markItemRead(detail)
    }
}
