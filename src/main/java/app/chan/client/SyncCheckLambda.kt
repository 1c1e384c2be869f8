/*
 * Sends a versioned change check to the store that owns the category and returns that store's
 * answer.
 */
package app.chan.client

import dzx.chan.client.feedback.SessionStore
import dzx.chan.client.message.MessageManager
import app.chan.client.sync.MessageCategory

// Checks the given category for changes since the given version.
internal class SyncCheckLambda : suspend (MessageCategory, Long?) -> Boolean {
    override suspend fun invoke(target: MessageCategory, sinceVersion: Long?): Boolean {
        // This when has no else branch, so it must cover every category value, and each new value
        // needs its own branch.
        return when (target) {
            MessageCategory.FEEDBACK -> SessionStore.getStore().refreshSummary(sinceVersion)
            MessageCategory.MESSAGES -> MessageManager.instance.repository.syncClaims(sinceVersion, force = true)
        }
    }
}
