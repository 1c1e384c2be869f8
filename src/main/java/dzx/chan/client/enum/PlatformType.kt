/*
 * Serializable set of client platform kinds, including an Unknown value.
 */
package dzx.chan.client.enum

import kotlinx.serialization.Serializable

@Serializable
enum class PlatformType {
    Unknown,
    Desktop,
    Tablet,
    Web,
    Phone
}
