/*
 * Serializable points withdrawal states; renaming a constant changes its encoded name.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
enum class PointsWithdrawStatus {
    PENDING,
    PAID,
    REJECTED,
}
