/*
 * Serializable enum of operating systems, each given a byte code and label, with Unknown at zero.
 */
package dzx.chan.server.core.constant

import kotlinx.serialization.Serializable

@Serializable
enum class OsType(code: Byte, label: String) {
    Unknown(0, "Unknown"),
    Windows(1, "Windows"),
    MacOS(2, "MacOS"),
    Linux(3, "Linux"),
    Android(4, "Android"),
    Ios(5, "Ios"),
    Harmony(6, "Harmony")
}
