/*
 * Runs the held store's syncClaims when startSuspend is called, suspending until it returns.
 */
package dzx.chan.client.message

class ClearCoroutine(
    private val store: MessageSyncStore,
) {
    suspend fun startSuspend() {
        store.syncClaims()
    }
}
