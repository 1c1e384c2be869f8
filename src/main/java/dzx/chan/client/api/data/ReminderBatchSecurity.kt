/*
 * Serializable identification of one security for reminder batches, by type, code and name.
 */
package dzx.chan.client.api.data

import dzx.chan.client.enum.SecurityType
import kotlinx.serialization.Serializable

@Serializable
data class ReminderBatchSecurity(
    val securityType: SecurityType,
    val securityCode: String,
    val securityName: String
)
