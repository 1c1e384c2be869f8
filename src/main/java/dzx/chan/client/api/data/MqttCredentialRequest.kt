/*
 * Serializable request body holding one client identifier for an MQTT credential request.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
data class MqttCredentialRequest(
    val clientId: String
)
