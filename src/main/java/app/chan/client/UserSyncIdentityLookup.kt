/*
 * Lets callers look up the given view model's current user sync identity through a no-argument
 * function, read per call.
 */
package app.chan.client

import app.chan.client.sync.UserSyncIdentity

/** UserSyncIdentityLookup；实现读取用户同步身份。 */
private class UserSyncIdentityLookup(
    private val receiver: GlobalViewModel,
) : Function0<UserSyncIdentity> {
    override fun invoke(): UserSyncIdentity =
        receiver.userSyncIdentity()

}
