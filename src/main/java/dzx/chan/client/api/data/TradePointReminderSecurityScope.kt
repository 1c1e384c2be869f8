/*
 * Serializable enum of two constants; kotlinx serialization encodes each one by its constant name.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
enum class TradePointReminderSecurityScope {
    SECURITY,
    MARKET,
}
