/*
 * Serializable set of five states a membership order can take.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
enum class MemberOrderStatus {
    CREATED,
    PAID,
    EXPIRED,
    FAILED,
    CANCELLED
}
