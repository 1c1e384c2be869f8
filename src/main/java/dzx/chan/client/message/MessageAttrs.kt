/*
 * Serializable set of optional attributes; each field is nullable and defaults to null when
 * absent.
 */
package dzx.chan.client.message

import kotlinx.serialization.Serializable

@Serializable
data class MessageAttrs(
    val level: Int? = null,
    val start: Int? = null,
    val assetId: String? = null,
    val alt: String? = null,
    val href: String? = null,
)
