/*
 * Gives a no-argument function returning the given view model's user sync identity, read anew at
 * every call.
 */
package app.chan.client

import app.chan.client.sync.UserSyncIdentity

/** UserSyncIdentityGetter；实现读取用户同步身份。 */
private class UserSyncIdentityGetter(
    private val receiver: GlobalViewModel,
) : Function0<UserSyncIdentity> {
    override fun invoke(): UserSyncIdentity =
        receiver.userSyncIdentity()

}
