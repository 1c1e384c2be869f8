/*
 * Passes the messages revision from a user state change event to the shared sync channel. The
 * revision goes out under the account of the identity captured at construction, not whatever
 * account is current when the call runs.
 */
package app.chan.client

import app.chan.client.sync.MessageCategory
import app.chan.client.sync.UserSyncIdentity
import dzx.chan.client.api.data.UserStateChangedEvent
import kotlinx.coroutines.CoroutineScope

/** MessagesSync；实现用户同步分类：消息。 */
internal class MessagesSync(
    private val event: UserStateChangedEvent,
    private val identity: UserSyncIdentity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        GlobalViewModel.syncChannel.onVersion(
            MessageCategory.MESSAGES,
            event.revision,
            identity.account,
        )
    }
}
