/*
 * Suspend wrapper that passes the held page number to the store's loadPage.
 */
package dzx.chan.client.message

class SendIntCoroutine(
    private val store: MessageSyncStore,
    private val page: Int,
) {
    suspend fun startSuspend() {
        store.loadPage(page)
    }
}
