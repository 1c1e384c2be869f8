/*
 * Serializable set of six payment states, each encoded by its constant name.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
enum class PaymentStatus {
    CREATED,
    PENDING,
    SUCCESS,
    CLOSED,
    EXPIRED,
    FAILED,
}
