/*
 * Defines the serializable member status, which is either active or expired.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

/**
 * Kotlinx serialization encodes these constants by name, so renaming one changes the serialized
 * form.
 */
@Serializable
enum class MemberStatus {
    ACTIVE,
    EXPIRED,
}
