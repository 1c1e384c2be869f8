/*
 * Serializable alert switches, with toast on and sound off by default.
 */
package chan.client.alert

import kotlinx.serialization.Serializable

@Serializable
data class AlertPreferences(
    val toast: Boolean = true,
    val sound: Boolean = false,
)
