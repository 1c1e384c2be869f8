/*
 * Serializable request that names a security by code and type; warmupCount is 0 when not given.
 */
package dzx.chan.client.api.data

import dzx.chan.client.enum.SecurityType
import kotlinx.serialization.Serializable

@Serializable
data class TimeShareSnapshotRequest(
    val code: String,
    val type: SecurityType,
    val warmupCount: Int = 0,
)
