/*
 * Runs a user state sync that includes favorites and returns its notification metadata. It throws
 * when the sync yields null.
 */
package app.chan.client

import dzx.chan.client.api.data.NotificationSyncMetadata

/** NotificationMetadata；实现当前版本检查提供的通知版本号。 */
internal class NotificationMetadata : suspend () -> NotificationSyncMetadata? {
    override suspend fun invoke(): NotificationSyncMetadata? =
        (GlobalViewModel.syncUserState(includeFavorites = true)
            ?: error("通知版本检查未完成")
        ).notifications
}
