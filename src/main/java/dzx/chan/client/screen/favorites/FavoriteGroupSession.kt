package dzx.chan.client.screen.favorites

import dzx.chan.client.api.data.FavoriteGroup
import app.chan.client.sync.UserSyncIdentity

/** 分组快照及其归属账号 */
data class FavoriteGroupSession(
    val identity: UserSyncIdentity,
    val groups: List<FavoriteGroup>? = null,
)
