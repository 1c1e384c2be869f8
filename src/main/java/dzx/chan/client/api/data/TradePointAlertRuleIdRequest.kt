/*
 * Serializable request body holding one rule identifier; @Stable lets Compose treat instances as
 * stable.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class TradePointAlertRuleIdRequest(
    val ruleId: String,
)
