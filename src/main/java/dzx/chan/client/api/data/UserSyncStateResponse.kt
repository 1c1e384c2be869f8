/*
 * Serializable user sync state: a sync key, three revision counters and optional notification
 * metadata.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input default to revision 0 and null notifications; syncKey is
 * required.
 */
@Stable
@Serializable
data class UserSyncStateResponse(
    val syncKey: String,
    val favoriteRevision: Long = 0L,
    val configRevision: Long = 0L,
    val feedbackRevision: Long = 0L,
    val notifications: NotificationSyncMetadata? = null,
)
