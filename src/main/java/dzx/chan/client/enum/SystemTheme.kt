/*
 * Enumerates system themes (dark, light or unknown) and serializes under a fixed qualified name.
 */
package dzx.chan.client.enum

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dzx.chan.client.enum.SystemTheme")
enum class SystemTheme {
    Dark,
    Light,
    Unknown,
}
