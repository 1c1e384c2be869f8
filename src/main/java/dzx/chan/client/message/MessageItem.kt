/*
 * Describes one client message as a serializable record, and fields left out of the input take
 * their defaults.
 */
package dzx.chan.client.message

import kotlinx.serialization.Serializable

/**
 * Timestamps are kept as plain strings and are never parsed here.
 */
@Serializable
data class MessageItem(
    val id: String,
    val kind: String,
    val title: String,
    val summary: String,
    val publishedAt: String,
    val expiresAt: String? = null,
    val read: Boolean = false,
    val shown: Boolean = false,
    val test: Boolean = false,
    val state: String = "PUBLISHED",
)
