/*
 * Exposes the given view model's user sync identity as a no-argument function that reads it on
 * each call.
 */
package app.chan.client

import app.chan.client.sync.UserSyncIdentity

/** UserSyncIdentityFunction；实现读取用户同步身份。 */
private class UserSyncIdentityFunction(
    private val receiver: GlobalViewModel,
) : Function0<UserSyncIdentity> {
    override fun invoke(): UserSyncIdentity =
        receiver.userSyncIdentity()

}
