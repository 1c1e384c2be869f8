/*
 * Holds membership summary values as preformatted text and flags, marked stable for Compose.
 */
package dzx.chan.client.userinfo

import androidx.compose.runtime.Stable

@Stable
data class AccountMemberSummaryUiState(
    val levelText: String,
    val showUpgradeAction: Boolean,
    val expireAtText: String?,
    val showRenewAction: Boolean,
    val availablePointsText: String,
    val isExpired: Boolean
)
