/*
 * Tells whether an identity has no pending sections left. If any are pending, it first starts a
 * sync for that identity and joins the sync job.
 */
package app.chan.client

import app.chan.client.sync.UserSyncIdentity

/** PendingSyncCheck；实现对指定账号执行 PendingSyncCheck（待同步Check）。 */
private class PendingSyncCheck : suspend (UserSyncIdentity) -> Boolean {
    override suspend fun invoke(identity: UserSyncIdentity): Boolean {
        if (GlobalViewModel.pendingSections.isNotEmpty()) {
            GlobalViewModel.maybeSyncTarget(identity)
            GlobalViewModel.syncJob?.join()
        }
        // False also when the identity changed while waiting.
        return GlobalViewModel.userSyncIdentity() == identity &&
            GlobalViewModel.pendingSections.isEmpty()
    }
}
