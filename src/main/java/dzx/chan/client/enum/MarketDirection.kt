/*
 * Serializable enum naming three market directions: up, down and flat.
 */
package dzx.chan.client.enum

import kotlinx.serialization.Serializable

@Serializable
enum class MarketDirection {
    UP,
    DOWN,
    FLAT
}
