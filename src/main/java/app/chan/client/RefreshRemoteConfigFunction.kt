/*
 * Adapts the given view model's remote config refresh into a suspend function of a sync identity,
 * passing its Boolean through.
 */
package app.chan.client

import app.chan.client.sync.UserSyncIdentity

/** RefreshRemoteConfigFunction；实现远端客户端配置刷新函数。 */
internal class RefreshRemoteConfigFunction(
    private val receiver: GlobalViewModel,
) : suspend (UserSyncIdentity) -> Boolean {
    override suspend fun invoke(identity: UserSyncIdentity): Boolean =
        receiver.refreshRemoteConfig(identity)

}
