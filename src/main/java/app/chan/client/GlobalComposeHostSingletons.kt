/*
 * Builds the app-wide overlay layer: a toaster fed by ToasterViewModel's state, plus dialogs that
 * show or hide on flags read from GlobalViewModel.stateFlow and close by writing back to
 * GlobalViewModel. GlobalComposeHostSingletons caches the composable lambdas given to the toaster
 * and the update dialog, so every recomposition passes the same instances. GlobalComposeHost also
 * runs side effects keyed on state: one MQTT collection, an alert symbol selection per account,
 * and a claims sync each time no dialog holds it back. SysSettingDialog keeps its tab and
 * cache-clearing flags in remembered local state and hands the clear itself to ClearCacheAction.
 */
package app.chan.client

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.withMask
import app.chan.client.theme.LocalDarkOverride
import chan.client.api.AppRepository
import chan.client.api.UserRepository
import com.dokar.sonner.Toast
import com.dokar.sonner.Toaster
import com.dokar.sonner.ToasterDefaults
import com.dokar.sonner.rememberToasterState
import dzx.chan.client.userinfo.ClearCacheAction
import dzx.chan.client.userinfo.CommunityQrCodeDialog
import dzx.chan.client.userinfo.ProductEntry
import dzx.chan.client.userinfo.AppearanceSettingsPage
import dzx.chan.client.userinfo.ChartSettingsPage
import dzx.chan.client.userinfo.EngineSettingsPage
import dzx.chan.client.userinfo.SettingsCategory
import dzx.chan.client.userinfo.SettingsPage
import dzx.chan.client.userinfo.SysSettingDialogLambdas
import dzx.chan.client.userinfo.ToasterViewModel
import dzx.chan.client.userinfo.UserInfoDialog

import chan.client.alert.AlertViewModel
import dzx.chan.client.feedback.FeedbackDialog
import dzx.chan.client.feedback.FeedbackReplyNotice
import dzx.chan.client.mqtt.MqttManager
import dzx.chan.client.feedback.SessionStore
import dzx.chan.client.message.MessageCenter
import dzx.chan.client.message.MessageManager
import dzx.chan.client.userinfo.TradePointAlertDialog
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Singletons for Compose lambdas that need to be stable across recompositions.
 * This avoids creating new callback instances on every recomposition.
 * 
 * These are lazily initialized to only be created when first accessed.
 */
object GlobalComposeHostSingletons {
    
    // Lazily initialized singletons
    private var toastLambda: (@Composable (Toast) -> Unit)? = null
    /**
     * Each of these fields stays null until its getter is first read, and from then on that getter
     * returns the same stored lambda.
     */
    private var upgradeButtonLambda: (@Composable RowScope.() -> Unit)? = null
    private var laterButtonLambda: (@Composable RowScope.() -> Unit)? = null
    private var iconLambda: (@Composable () -> Unit)? = null
    
    // Public getters that initialize on first access
    val toastFactory: @Composable (Toast) -> Unit
        get() {
            // The lambda is created only on the first read, so Toaster receives an identical
            // messageSlot reference on every recomposition.
            if (toastLambda == null) {
                toastLambda = { toast ->
                    Box(
                        modifier = Modifier.withMask(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The default message slot is wrapped in a top-start Box so that withMask
                        // applies around the toast content.
                        ToasterDefaults.messageSlot(toast)
                    }
                }
            }
            // The field cannot be null here, because the branch above assigns it whenever it was
            // null.
            return toastLambda!!
        }
    
    /**
     * The RowScope receiver lets this lambda be passed directly as a TextButton's content.
     */
    val upgradeButton: @Composable RowScope.() -> Unit
        get() {
            if (upgradeButtonLambda == null) {
                upgradeButtonLambda = {
                    MobileCompatibleText("立即升级")
                }
            }
            return upgradeButtonLambda!!
        }
    
    val laterButton: @Composable RowScope.() -> Unit
        get() {
            if (laterButtonLambda == null) {
                laterButtonLambda = {
                    MobileCompatibleText("稍后")
                }
            }
            return laterButtonLambda!!
        }
    
    /**
     * It has no content description, so accessibility services treat the icon as decorative.
     */
    val icon: @Composable () -> Unit
        get() {
            if (iconLambda == null) {
                iconLambda = {
                    Icon(
                        imageVector = Icons.Outlined.NewReleases,
                        contentDescription = null,
                        modifier = Modifier.padding(9.dp)
                    )
                }
            }
            return iconLambda!!
        }
}

/**
 * App-wide overlay: shows every ToasterViewModel message as a toast, and the new-version dialog while
 * GlobalState asks for it ("立即升级" starts the upgrade, "稍后" dismisses it), and the account, system
 * settings and community QR dialogs while their GlobalState flags are set.
 */
@Composable
fun GlobalComposeHost() {
    // The toaster state is remembered, so toasts already queued survive recomposition of the host.
    val toaster = rememberToasterState()
    val toast by ToasterViewModel.state.collectAsState()
    // An empty message is the cleared state and shows nothing.
    LaunchedEffect(toast) {
        // collectAsState on a StateFlow drops equal values, and LaunchedEffect restarts only when
        // its key changes. Showing the same message twice therefore needs a different value in
        // between, such as the empty cleared state.
        if (toast.message.isNotEmpty()) toaster.show(message = toast.message, type = toast.type)
    }
    Toaster(
        state = toaster,
        darkTheme = LocalDarkOverride.current.value,
        messageSlot = GlobalComposeHostSingletons.toastFactory,
    )

    // Any change to a GlobalViewModel flag recomposes the whole host, and each dialog below is
    // composed only while its flag is true.
    val globalState by GlobalViewModel.stateFlow.collectAsState()
    if (globalState.showUserInfoDialog) UserInfoDialog(globalState.userInfoInitialTab)
    if (globalState.showSysSettingDialog) SysSettingDialog(globalState.sysSettingInitialTab)
    if (globalState.showCommunityDialog) {
        // AppRepository is resolved only while the community dialog is on screen.
        val repository = koinInject<AppRepository>()
        // Dismissing goes through setPendingVerification(false) instead of writing
        // showCommunityDialog directly.
        CommunityQrCodeDialog(onDismiss = { GlobalViewModel.setPendingVerification(false) }, loadQrCode = repository::fetchCommunityQrCode)
    }

    // Pushed trade-point alerts reach delivery for the signed-in account.
    LaunchedEffect(Unit) { MqttManager.messages.collect(MessageFilterCollector(onlyOwn = true)) }
    // This runs once on first composition and again whenever the account value changes.
    LaunchedEffect(globalState.account) { AlertViewModel.selectSymbol(globalState.account) }
    // Claims are held back while a dialog or the reply notice is open; once none is, the sync runs and a notice that came meanwhile pops up.
    // The sync runs in GlobalViewModel's scope, so a dialog or notice opening meanwhile does not cancel it.
    val replyNotice = SessionStore.getStore().state.collectAsState().value.noticeVisible
    // For example, with the message dialog open, held is true. When the dialog and every other
    // listed dialog close, held turns false and the effect restarts. Because held is also false on
    // first composition, a sync runs at startup too.
    val held = globalState.showMessageDialog || globalState.showFeedbackDialog || globalState.showLoginDialog || globalState.showUserInfoDialog || replyNotice
    LaunchedEffect(held) {
        // The conditional refresh finishes before refreshClaims starts, since both run one after
        // the other in the same coroutine.
        if (!held) GlobalViewModel.viewModelScope.launch { ConditionalRefresher(GlobalViewModel).runConditionalRefresh(this); MessageManager.repository.refreshClaims() }
    }
    // MessageCenter is always composed and is given the visibility flag, unlike the dialogs that
    // are gated by if.
    MessageCenter(globalState.showMessageDialog)
    // The reply notice is composed only while the feedback dialog is closed. Closing the dialog
    // also resets feedbackInitialHistory, so the next open starts without the history flag.
    if (globalState.showFeedbackDialog) FeedbackDialog(SessionStore.getStore(), GlobalViewModel.account, globalState.feedbackInitialHistory) {
        GlobalViewModel.mutableState.update { it.copy(showFeedbackDialog = false, feedbackInitialHistory = false) }
    } else FeedbackReplyNotice()
    if (globalState.showTradePointAlertDialog) TradePointAlertDialog { GlobalViewModel.mutableState.update { it.copy(showTradePointAlertDialog = false) } }
    // Copying the value into a local lets it be smart-cast to non-null inside the dialog lambdas,
    // which the delegated globalState property does not allow.
    val latestVersion = globalState.latestVersion
    if (globalState.showLatestVersionDialog && latestVersion != null) {
        // This scope belongs to the dialog's composition, so the upgrade coroutine is cancelled if
        // the dialog leaves the screen.
        val scope = rememberCoroutineScope()
        AlertDialog(
            onDismissRequest = GlobalViewModel::dismissAppUpdate,
            icon = GlobalComposeHostSingletons.icon,
            title = { MobileCompatibleText(latestVersion.title) },
            text = {
                Column {
                    // Each change-log entry becomes its own text line, and an empty list leaves
                    // the column blank.
                    latestVersion.changeLogs.forEach { MobileCompatibleText(it) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { scope.launch { AppUpgradeLauncher(GlobalViewModel, latestVersion).startUpgrade(this) } },
                    content = GlobalComposeHostSingletons.upgradeButton,
                )
            },
            dismissButton = {
                TextButton(onClick = GlobalViewModel::dismissAppUpdate, content = GlobalComposeHostSingletons.laterButton)
            },
        )
    }
}

/** The system settings dialog, opened on [initialTab]: 外观, 引擎, 主图, 副图 and 关于 (version and update, clearing the local cache). */
@Composable
fun SysSettingDialog(initialTab: SettingsPage) {
    // latestVersion is read here only to decide whether the About page shows its update button.
    val latestVersion = GlobalViewModel.stateFlow.collectAsState().value.latestVersion
    // Keying on initialTab resets the selected page when a different initial tab arrives, while
    // the user's own tab clicks persist between recompositions.
    var page by remember(initialTab) { mutableStateOf(initialTab) }
    // confirmClear shows the confirmation dialog and clearing disables the clear button. Both
    // MutableStates are handed to ClearCacheAction, which can reset them.
    val confirmClear = remember { mutableStateOf(false) }
    val clearing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The same close action serves dismissal, the cancel button and ChartSettingsPage.
    val close = { GlobalViewModel.setSettingsTab(false) }
    AlertDialog(
        onDismissRequest = close,
        title = { MobileCompatibleText("系统设置") },
        text = {
            Column(Modifier.size(760.dp, 560.dp)) {
                // The tab index is the enum ordinal, and tabs are built from entries in that same
                // order, so the selected tab and the page always match.
                TabRow(selectedTabIndex = page.ordinal) {
                    SettingsPage.entries.forEach { Tab(selected = page == it, onClick = { page = it }, text = { MobileCompatibleText(it.title) }) }
                }
                Column(Modifier.padding(top = 16.dp)) {
                    when (page) {
                        SettingsPage.Appearance -> AppearanceSettingsPage()
                        SettingsPage.Calculation -> EngineSettingsPage()
                        // Both chart pages share one composable. PrimaryChart passes 0 and
                        // SecondaryChart passes 1.
                        SettingsPage.PrimaryChart, SettingsPage.SecondaryChart -> ChartSettingsPage(if (page == SettingsPage.PrimaryChart) 0 else 1, close)
                        SettingsPage.About -> {
                            MobileCompatibleText("当前版本：${Environment.appVersion}")
                            if (latestVersion != null) {
                                // The button closes settings first and then calls
                                // dismissAppUpdate.
                                TextButton(onClick = { close(); GlobalViewModel.dismissAppUpdate() }, content = SysSettingDialogLambdas.updateNowLambda)
                            }
                            SysSettingDialogLambdas.clearCacheDescriptionLambda()
                            // The button stays disabled while clearing is true, so a second clear
                            // cannot be started during a running one.
                            TextButton(onClick = { confirmClear.value = true }, enabled = !clearing.value) { SysSettingDialogLambdas.clearCacheLambda() }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = close, content = SysSettingDialogLambdas.cancelLambda) },
    )
    // The confirmation dialog is composed after the settings dialog, so it appears on top of it.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            text = SysSettingDialogLambdas.clearCacheDescriptionLambda,
            confirmButton = { TextButton(onClick = { clearing.value = true; scope.launch { ClearCacheAction(clearing, confirmClear).runClear(this) } }, content = { SysSettingDialogLambdas.clearCacheLambda() }) },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }, content = SysSettingDialogLambdas.cancelLambda) },
        )
    }
}
