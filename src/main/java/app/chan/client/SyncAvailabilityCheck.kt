/*
 * True when a user state sync for the identity yields a non-null result, false when it yields
 * null.
 */
package app.chan.client

import app.chan.client.sync.UserSyncIdentity

/** SyncAvailabilityCheck；实现同步Availability检查。 */
private class SyncAvailabilityCheck : suspend (UserSyncIdentity) -> Boolean {
    override suspend fun invoke(identity: UserSyncIdentity): Boolean =
        GlobalViewModel.syncUserState(identity = identity) != null
}
