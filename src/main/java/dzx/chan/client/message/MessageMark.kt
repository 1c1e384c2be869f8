/*
 * Serializable mark pairing a type string with optional attributes, listed in MessageNode.marks.
 */
package dzx.chan.client.message

import kotlinx.serialization.Serializable

/**
 * Input missing attrs still decodes, since attrs defaults to null.
 */
@Serializable
data class MessageMark(
    val type: String,
    val attrs: MessageAttrs? = null
)
