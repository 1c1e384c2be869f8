/*
 * Serializable named group whose members are a set of distinct strings, empty by default.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteGroup(
    val id: String,
    val name: String,
    val members: Set<String> = emptySet()
)
