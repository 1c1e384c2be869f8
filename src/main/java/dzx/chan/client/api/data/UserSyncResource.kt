/*
 * Serializable kinds of synced user data; each is encoded by its constant name.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
enum class UserSyncResource {
    FAVORITES,
    CHART_CONFIG,
    FEEDBACK,
    MESSAGES,
    DRAWINGS,
}
