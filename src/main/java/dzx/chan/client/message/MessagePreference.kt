/*
 * Holds one required boolean message setting, serialized with kotlinx.serialization.
 */
package dzx.chan.client.message

import kotlinx.serialization.Serializable

/**
 * The flag has no default, so decoding fails when it is absent.
 */
@Serializable
data class MessagePreference(
    val marketingPopup: Boolean
)
