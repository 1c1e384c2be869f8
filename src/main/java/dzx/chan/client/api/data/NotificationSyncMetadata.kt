/*
 * Serializable notification sync state; nextCheckAt decodes as null when the field is absent.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationSyncMetadata(
    val feedbackRevision: Long,
    val messageRevision: Long,
    val serverNow: Long,
    val nextCheckAt: Long? = null,
)
