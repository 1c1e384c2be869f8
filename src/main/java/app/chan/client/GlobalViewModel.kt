package app.chan.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chan.client.sync.MessageCategory
import app.chan.client.sync.NotificationSyncCoordinator
import app.chan.client.sync.UserSyncIdentity
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.JsonConfig
import app.chan.client.util.LogHolder
import app.chan.client.util.Prefs
import app.chan.client.util.SessionStore
import chan.client.alert.AlertPreferences
import chan.client.api.AppRepository
import chan.client.api.UserRepository
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import dzx.chan.client.api.data.Token
import dzx.chan.client.api.data.UserChartConfig
import dzx.chan.client.api.data.UserConfigSection
import dzx.chan.client.api.data.UserInfoResponse
import dzx.chan.client.api.data.UserStateChangedEvent
import dzx.chan.client.api.data.UserSyncResource
import dzx.chan.client.api.data.UserSyncStateResponse
import dzx.chan.client.constant.Preferences2
import dzx.chan.client.feedback.SessionStore as FeedbackSessions
import dzx.chan.client.message.MessageManager
import dzx.chan.client.mqtt.MqttManager
import dzx.chan.client.mqtt.MqttMessage2
import dzx.chan.client.userinfo.SettingsCategory
import dzx.chan.client.userinfo.SettingsPage
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The app's session and state hub: login state, token and account, membership, the requests that
 * open the message, feedback and account views, startup, and the sync of the user's chart config.
 */
object GlobalViewModel : ViewModel() {
    val instance get() = this

    private val log = LogHolder.logger("GlobalViewModel")

    val mutableState = MutableStateFlow(GlobalState())
    val stateFlow: StateFlow<GlobalState> = mutableState.asStateFlow()
    val state: StateFlow<GlobalState> get() = stateFlow

    val account: String get() = stateFlow.value.account
    val token: Token? get() = stateFlow.value.token
    val isLoggedIn: Boolean get() = stateFlow.value.isLoggedIn

    /** The sync target: the account and its epoch, which moves on every change of account. */
    internal val currentTarget: UserSyncIdentity get() = userSyncIdentity()

    internal fun userSyncIdentity(): UserSyncIdentity = stateFlow.value.let { UserSyncIdentity(it.account, it.accountEpoch) }

    /** A paid level counts only while the server reports it ACTIVE; a guest or FREE never does. */
    val hasActiveMembership: Boolean
        get() = stateFlow.value.let {
            it.isLoggedIn && it.memberStatus == MemberStatus.ACTIVE && it.memberLevel != MemberLevel.FREE
        }
    val isMember: Boolean get() = hasActiveMembership
    val effectiveMemberLevel: MemberLevel get() = if (hasActiveMembership) stateFlow.value.memberLevel else MemberLevel.FREE
    val favoriteLimit2: Int get() = if (hasActiveMembership) stateFlow.value.favoriteLimit else MemberLevel.FREE.favoriteLimit

    val apiClient = UserRepository()

    /** Config sections edited locally and not yet saved to the server. */
    val pendingSections: MutableSet<UserConfigSection> = ConcurrentHashMap.newKeySet()
    var syncJob: Job? = null
        private set

    val syncChannel = NotificationSyncCoordinator(
        metadataFetcher = NotificationMetadata(),
        revisionInfoProvider = {
            when (it) {
                MessageCategory.FEEDBACK -> FeedbackSessions.getStore().buildRequest()
                MessageCategory.MESSAGES -> MessageManager.repository.buildSnapshot()
            }
        },
        resourceFetcher = { category, since -> SyncCheckLambda().invoke(category, since) },
    )

    init {
        // The HTTP clients act for this session.
        AuthHttpClient.getToken = { token }
        AuthHttpClient.login = { login(it) }
        AuthHttpClient.setBusy = ::setBusy
        AuthHttpClient.anonymousToken = ::anonymousToken
    }

    private var startupJob: Job? = null
    private var profileJob: Job? = null

    fun anonymousToken(): Token = Token(
        account = "anonymous",
        accessTokenId = "",
        accessToken = "",
        refreshToken = "",
        expiresIn = 0L,
        expiresAt = 0L,
        refreshExpiresIn = 0L,
        refreshExpiresAt = 0L,
        tokenType = "",
    )

    /**
     * Makes [token] the session's token and saves it. A change of account moves the epoch and drops
     * what belonged to the previous account. The first call starts the app's startup.
     */
    fun login(token: Token, clearStorage: Boolean = false) {
        if (clearStorage) {
            log.i { "本地会话无效，已清除" }
        }
        Prefs.setString("token", JsonConfig.json.encodeToString(Token.serializer(), token))
        Prefs.setString("account", token.account)
        var accountChanged = false
        mutableState.update {
            accountChanged = it.token == null || it.account != token.account
            if (!accountChanged) {
                it.copy(token = token)
            } else {
                it.copy(
                    token = token,
                    account = token.account,
                    accountEpoch = it.accountEpoch + 1,
                    memberLevel = MemberLevel.FREE,
                    memberStatus = MemberStatus.ACTIVE,
                    favoriteLimit = MemberLevel.FREE.favoriteLimit,
                    syncKey = "",
                    favoriteRevision = 0L,
                    configRevision = 0L,
                    showLoginDialog = it.showLoginDialog && !token.isSignedIn(),
                )
            }
        }
        if (accountChanged) {
            pendingSections.clear()
            val signedIn = token.account.takeIf { token.isSignedIn() }
            MessageManager.repository.setKey(signedIn)
            FeedbackSessions.getStore().setTarget(signedIn)
            syncChannel.setExpectedAccount(signedIn)
        }
        if (startupJob == null) {
            startupJob = viewModelScope.launch { startup() }
        } else if (accountChanged) {
            refreshProfile()
        }
    }

    /**
     * Startup: the signed-in user's profile, the newest app version, then the realtime connection.
     * Each step is bounded in time and a failed one is skipped, so the splash always closes.
     */
    private suspend fun startup() {
        try {
            if (isLoggedIn) {
                mutableState.update { it.copy(startupMessage = "正在加载用户信息...") }
                withTimeoutOrNull(STEP_TIMEOUT_MS) { LoadUserInfo(userSyncIdentity()).invoke(this) }
            }
            mutableState.update { it.copy(startupMessage = "正在检查新版本...") }
            val latest = withTimeoutOrNull(STEP_TIMEOUT_MS) {
                runCatching {
                    SessionStore.host.terminalSource.getUserTerminal()?.let {
                        LatestVersionFetcher(AppRepository(), it).fetchLatestVersion(this)
                    }
                }.getOrNull()
            }
            mutableState.update { it.copy(latestVersion = latest) }
        } finally {
            mutableState.update { it.copy(startupCompleted = true, startupMessage = "") }
        }
        // Notify events and each (re)connection of the realtime connection sync messages and feedback.
        viewModelScope.launch { MqttManager.messages.collect(UserStateCollector(this@GlobalViewModel)) }
        viewModelScope.launch { MqttManager.state.collect(StateChangeCollector(this@GlobalViewModel)) }
        connectRealtime()
    }

    private fun connectRealtime() {
        if (!isLoggedIn) return
        viewModelScope.launch {
            runCatching { MqttManager.connect(MqttManager.userTopicOf(account)) }
                .onFailure { log.w { "实时连接失败：$it" } }
        }
    }

    /** Reloads the signed-in user's profile (membership, sync key, revisions, chart config). */
    fun refreshProfile() {
        if (!isLoggedIn) return
        profileJob?.cancel()
        profileJob = viewModelScope.launch {
            LoadUserInfo(userSyncIdentity()).invoke(this)
            connectRealtime()
        }
    }

    fun applyUserInfo(info: UserInfoResponse) {
        if (info.account != account) return
        mutableState.update {
            it.copy(
                memberLevel = info.memberLevel,
                memberStatus = info.memberStatus,
                favoriteLimit = info.favoriteLimit,
                syncKey = info.syncKey,
                favoriteRevision = maxOf(it.favoriteRevision, info.favoriteRevision),
                membershipRefreshVersion = it.membershipRefreshVersion + 1,
            )
        }
        if (pendingSections.isEmpty() && info.configRevision > stateFlow.value.configRevision) {
            info.config?.let { applyRemoteConfig(info.syncKey, it, info.configRevision, SyncMode.USER_INFO) }
        }
    }

    /**
     * Takes a config from the server as the local one, unless a newer revision is already applied.
     */
    fun applyRemoteConfig(syncKey: String, json: String, revision: Long, mode: SyncMode) {
        val config = UserChartConfig.parseOrNull(json) ?: return
        val current = stateFlow.value
        if (syncKey != current.syncKey && current.syncKey.isNotEmpty()) return
        if (mode != SyncMode.LOCAL_SAVE && revision <= current.configRevision) return
        Preferences2.setChartConfigs(config.primaryChartConfig, config.secondaryChartConfig)
        Preferences2.setMarketColorMode(config.marketColorMode)
        Preferences2.setUpCandleStyle(config.upCandleStyle)
        storeAlertPreferences(account, config.alertPreferences)
        mutableState.update {
            it.copy(
                primaryChartConfig = config.primaryChartConfig,
                secondaryChartConfig = config.secondaryChartConfig,
                configRevision = maxOf(it.configRevision, revision),
                chartConfigVersion = it.chartConfigVersion + 1,
            )
        }
    }

    /** The user's whole chart config as it stands locally. */
    fun buildChartConfig(): UserChartConfig {
        val current = stateFlow.value
        val alertPreferences = Prefs.getStringOrNull2("alert.preferences.${current.account}")
            ?.let { runCatching { JsonConfig.json.decodeFromString(AlertPreferences.serializer(), it) }.getOrNull() }
            ?: AlertPreferences()
        return UserChartConfig(
            alertPreferences = alertPreferences,
            marketColorMode = Preferences2.marketColorMode,
            upCandleStyle = Preferences2.upCandleStyle,
            primaryChartConfig = Preferences2.getPrimaryChartConfigOrDefault(),
            secondaryChartConfig = Preferences2.getSecondaryChartConfigOrDefault(),
        )
    }

    fun markSectionDirty(section: UserConfigSection) {
        pendingSections.add(section)
    }

    /** Takes the chart configs just saved to preferences into the state, and saves them remotely. */
    fun syncChartSettings() {
        mutableState.update {
            it.copy(
                primaryChartConfig = Preferences2.getPrimaryChartConfigOrDefault(),
                secondaryChartConfig = Preferences2.getSecondaryChartConfigOrDefault(),
                chartConfigVersion = it.chartConfigVersion + 1,
            )
        }
        maybeSyncTarget(currentTarget)
    }

    /** Starts the save of pending sections for [identity] unless one is running or it is no longer current. */
    internal fun maybeSyncTarget(identity: UserSyncIdentity) {
        if (!isLoggedIn || identity != currentTarget || pendingSections.isEmpty()) return
        if (syncJob?.isActive == true) return
        syncJob = viewModelScope.launch { ChartConfigSaveTask(identity, stateFlow.value.syncKey).runSuspend(this) }
    }

    suspend fun saveAlertPreferences(account: String, preferences: AlertPreferences): Result<AlertPreferences> {
        if (account != this.account || !isLoggedIn) return Result.failure(IllegalStateException("账号已切换"))
        storeAlertPreferences(account, preferences)
        markSectionDirty(UserConfigSection.ALERT_PREFERENCES)
        val identity = currentTarget
        maybeSyncTarget(identity)
        syncJob?.join()
        return if (pendingSections.isEmpty() && currentTarget == identity) {
            Result.success(preferences)
        } else {
            Result.failure(IllegalStateException("保存预警设置失败"))
        }
    }

    /**
     * Asks the server for the sync state of the current target and takes newer revisions from it;
     * null when it could not be had or the target changed meanwhile.
     */
    internal suspend fun syncUserState(
        identity: UserSyncIdentity = currentTarget,
        includeFavorites: Boolean = false,
    ): UserSyncStateResponse? {
        if (!isLoggedIn || identity != currentTarget) return null
        val response = UserSyncStateFetcher(includeFavorites).invoke(viewModelScope) ?: return null
        if (identity != currentTarget) return null
        updateRevisions(response.favoriteRevision, stateFlow.value.favoriteRevision, identity)
        if (response.configRevision > stateFlow.value.configRevision && pendingSections.isEmpty()) {
            RefreshRemoteConfigFunction(this).invoke(identity)
        }
        return response
    }

    /** Takes the server's config snapshot as the local one while [identity] is current; false when none was taken. */
    internal suspend fun refreshRemoteConfig(identity: UserSyncIdentity): Boolean {
        val snapshot = UserConfigSnapshotFetcher().invoke(viewModelScope) ?: return false
        val config = snapshot.config ?: return false
        if (identity != currentTarget) return false
        applyRemoteConfig(stateFlow.value.syncKey, config, snapshot.revision, SyncMode.REMOTE_SYNC)
        return true
    }

    internal fun updateFavoriteRevision(revision: Long, target: UserSyncIdentity) {
        if (target != currentTarget) return
        mutableState.update { it.copy(favoriteRevision = maxOf(it.favoriteRevision, revision)) }
    }

    internal fun updateRevisions(revision: Long, targetRevision: Long, identity: UserSyncIdentity) {
        if (identity != currentTarget) return
        mutableState.update { it.copy(favoriteRevision = maxOf(it.favoriteRevision, revision, targetRevision)) }
    }

    /** A notify event from the user's topic: the changed resource is fetched again. */
    fun acceptUserStateMessage(message: MqttMessage2) {
        val event = runCatching {
            JsonConfig.json.decodeFromString(UserStateChangedEvent.serializer(), message.payload.decodeToString())
        }.getOrNull() ?: return
        val identity = currentTarget
        viewModelScope.launch {
            when (event.resource) {
                UserSyncResource.MESSAGES -> MessagesSync(event, identity).invoke(this)
                UserSyncResource.FEEDBACK -> FeedbackSync(event, identity).invoke(this)
                else -> syncUserState(identity)
            }
        }
    }

    /** The session is no longer accepted (401/403, failed refresh): back to a guest, and sign-in is asked for. */
    fun setBusy(busy: Boolean) {
        if (!busy) return
        if (token?.isSignedIn() == true) login(anonymousToken(), clearStorage = true)
        mutableState.update { it.copy(showLoginDialog = true) }
    }

    /** After a sign-in, the settings shown are those of the new account. */
    fun resetSettings() {
        mutableState.update {
            it.copy(
                primaryChartConfig = Preferences2.getPrimaryChartConfigOrDefault(),
                secondaryChartConfig = Preferences2.getSecondaryChartConfigOrDefault(),
                chartConfigVersion = it.chartConfigVersion + 1,
            )
        }
    }

    fun setReady(ready: Boolean) = mutableState.update { it.copy(showLoginDialog = !ready && it.showLoginDialog) }
    fun showLoginWebsiteDialog(show: Boolean) = mutableState.update { it.copy(showLoginDialog = show) }
    fun requestAccountTab(show: Boolean) =
        mutableState.update { it.copy(showUserInfoDialog = show, userInfoInitialTab = SettingsCategory.AccountSecurity) }
    fun refreshAccount(show: Boolean) = mutableState.update { it.copy(showMessageDialog = show) }
    fun requestMessageTab(show: Boolean) = mutableState.update { it.copy(showFeedbackDialog = show) }
    fun setSettingsTab(show: Boolean) =
        mutableState.update { it.copy(showSysSettingDialog = show, sysSettingInitialTab = SettingsPage.Appearance) }
    fun setPendingVerification(show: Boolean) = mutableState.update { it.copy(showCommunityDialog = show) }
    fun openMemberBenefits() = mutableState.update {
        if (it.isLoggedIn) it.copy(showUserInfoDialog = true, userInfoInitialTab = SettingsCategory.MemberBenefits)
        else it.copy(showLoginDialog = true)
    }
    /** The update badge opens the new-version dialog; the dialog's "later" closes it. */
    fun dismissAppUpdate() =
        mutableState.update { it.copy(showLatestVersionDialog = !it.showLatestVersionDialog && it.latestVersion != null) }

    /** Closes the dialogs and requests that are open, e.g. before an upgrade starts. */
    fun resetTransientState() = mutableState.update {
        it.copy(
            showLoginDialog = false, showRegisterDialog = false, showUserInfoDialog = false, showTradePointAlertDialog = false,
            showSysSettingDialog = false, showLatestVersionDialog = false, showFeedbackDialog = false,
            showMessageDialog = false, showCommunityDialog = false,
        )
    }

    /** The account's alert preferences, kept where AlertViewModel's local cache reads them. */
    private fun storeAlertPreferences(account: String, preferences: AlertPreferences) =
        Prefs.setString("alert.preferences.$account", JsonConfig.json.encodeToString(AlertPreferences.serializer(), preferences))

    private fun Token.isSignedIn() = account != "anonymous" && accessToken.isNotBlank()

    private const val STEP_TIMEOUT_MS = 8_000L
}
