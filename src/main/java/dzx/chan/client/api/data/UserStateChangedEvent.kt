/*
 * Serializable record of a change to one synced user resource; decoding requires only resource and
 * revision, since every other field has a default.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
data class UserStateChangedEvent(
    val schemaVersion: Int = 1,
    val eventId: String = "",
    val resource: UserSyncResource,
    val revision: Long,
    val sourceClientId: String = "",
    val changedAt: String = "",
    val scope: String? = null,
)
