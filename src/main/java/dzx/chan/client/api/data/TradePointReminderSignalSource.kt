/*
 * Serializable enum of three constants, each encoded by name when serialized.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
enum class TradePointReminderSignalSource {
    ALL,
    PEN,
    SEGMENT,
}
