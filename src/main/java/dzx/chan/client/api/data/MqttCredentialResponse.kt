/*
 * Serializable, Compose-stable MQTT credentials with an expiry; the defaults let JSON with missing
 * fields still decode.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class MqttCredentialResponse(
    val username: String = "",
    val password: String = "",
    val expiresAt: Long = 0L,
    val ttlSeconds: Long = 0L
){
    fun isValid(): Boolean{
        // Fails for the all-default instance, since every default is blank or zero.
        return username.isNotBlank() && password.isNotBlank() && ttlSeconds >0 && expiresAt > 0
    }
}
