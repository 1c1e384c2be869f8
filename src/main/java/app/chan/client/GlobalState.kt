/*
 * Holds one immutable snapshot of app-wide UI and session state: which dialogs are open and their
 * starting tabs, the signed-in account and token, chart settings, membership, revision counters
 * and startup progress. Account and chart-config defaults are read from Preferences2.instance
 * whenever an instance is built without them, while copy() carries the current values forward and
 * does not re-read them.
 */
package app.chan.client

import androidx.compose.runtime.Stable
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import dzx.chan.client.constant.Preferences2
import dzx.chan.client.api.data.AppVersionLatestResponse
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import dzx.chan.client.api.data.Token
import dzx.chan.client.userinfo.SettingsCategory
import dzx.chan.client.userinfo.SettingsPage

/**
 * Changes are made by copying with new field values. Under data-class equality, a snapshot that
 * differs only in one Long counter is still unequal to the old one.
 */
@Stable
data class GlobalState(
    val showLoginDialog: Boolean = false,
    val showRegisterDialog: Boolean = false,
    val showUserInfoDialog: Boolean = false,
    val showTradePointAlertDialog: Boolean = false,
    val userInfoInitialTab: SettingsCategory = SettingsCategory.AccountSecurity,
    val showSysSettingDialog: Boolean = false,
    val sysSettingInitialTab: SettingsPage = SettingsPage.Appearance,
    val account: String = Preferences2.instance.account,
    val accountEpoch: Long = 0L,
    val token: Token? = null,
    val primaryChartConfig: PrimaryChartConfig = Preferences2.instance.getPrimaryChartConfigOrDefault(),
    val secondaryChartConfig: SecondaryChartConfig = Preferences2.instance.getSecondaryChartConfigOrDefault(),
    val memberLevel: MemberLevel = MemberLevel.FREE,
    val memberStatus: MemberStatus = MemberStatus.ACTIVE,
    val favoriteLimit: Int = MemberLevel.FREE.favoriteLimit,
    val syncKey: String = "",
    val favoriteRevision: Long = 0L,
    val membershipRefreshVersion: Long = 0L,
    val configRevision: Long = 0L,
    val chartConfigVersion: Long = 0L,
    val latestVersion: AppVersionLatestResponse? = null,
    val showLatestVersionDialog: Boolean = false,
    val showFeedbackDialog: Boolean = false,
    val showMessageDialog: Boolean = false,
    val feedbackInitialHistory: Boolean = false,
    val showCommunityDialog: Boolean = false,
    val startupCompleted: Boolean = false,
    val startupMessage: String = "正在初始化应用...",
) {
    /**
     * Computed on each read and left out of equals and copy. An account of "anonymous" gives false
     * even with a token, and a null token or blank accessToken also gives false through the ==
     * true check.
     */
    val isLoggedIn: Boolean get() = account != "anonymous" && token?.accessToken?.isNotBlank() == true
}
