/*
 * Serializable enum of the config sections that a save request can target.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
enum class UserConfigSection {
    PRIMARY_CHART,
    SECONDARY_CHART,
    APPEARANCE,
    ALERT_PREFERENCES,
}
