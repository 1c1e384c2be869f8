/*
 * Defines security kinds, each with a code and a description, and finds a kind from free text.
 */
package dzx.chan.client.enum

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dzx.chan.client.enum.SecurityType")
enum class SecurityType(
    val code: String,
    val description: String,
) {
    IDX("INDEX", "指数"),
    STK("STOCK", "股票");

    companion object {
        fun of(s: String?): SecurityType? {
            // Null or unmatched input gives null, while "STK", "STOCK" or "股票" each give STK.
            return SecurityType.entries.find { it.code == s || it.description == s || it.name == s }
        }
    }
}
