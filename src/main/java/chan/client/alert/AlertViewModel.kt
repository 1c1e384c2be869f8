/*
 * A singleton view model that builds one AlertManager from callbacks and forwards its public calls
 * to it. The callbacks supply the current login session, fetch preferences from the server, write
 * them back through GlobalViewModel, and load or save local copies as JSON under
 * "alert.preferences.<account>". They also play audio through PlatformAlertAudio, show toasts, and
 * filter signals by trading day. Most methods launch a coroutine on viewModelScope and return
 * before the manager has finished, and the UI reads the results from state.
 */
package chan.client.alert

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chan.client.GlobalViewModel
import app.chan.client.util.JsonConfig
import app.chan.client.util.Prefs
import chan.client.api.UserRepository
import dzx.chan.client.api.data.TradePointAlertResponse
import dzx.chan.client.api.data.UserChartConfig
import dzx.chan.client.userinfo.ToasterViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

object AlertViewModel : ViewModel() {

    private val repository = UserRepository()

    /**
     * The target is null when there is no token or the user is not logged in. Otherwise it is a
     * session built from the token's account and access token.
     */
    private val stateHolder = AlertManager(
        scope = viewModelScope,
        targetProvider = {
            val token = GlobalViewModel.token
            if (token == null || !GlobalViewModel.isLoggedIn) {
                null
            } else {
                AlertPreferenceSession(token.account, token.accessToken)
            }
        },
        fetchPreferences = { token ->
            repository.fetchUserInfo(token).map { response ->
                response.let {
                    // A config that is missing or fails to parse gives default preferences.
                    UserChartConfig.parseOrNull(it.config)?.alertPreferences ?: AlertPreferences()
                }
            }
        },
        writePreferences = { account, preferences ->
            GlobalViewModel.saveAlertPreferences(account, preferences)
        },
        player = PlatformAlertAudio,
        toastNotifier = { message ->
            ToasterViewModel.showInfo(message)
        },
        soundMessageNotifier = { message ->
            ToasterViewModel.showWarning(message)
        },
        preferencesLoader = { account ->
            runCatching {
                // Local preferences start from "{}" when nothing is stored. runCatching turns any
                // read or decode failure into AlertPreferences().
                Prefs.getString2(
                    "alert.preferences.$account",
                    "{}"
                ).let { JsonConfig.json.decodeFromString<AlertPreferences>(it) }
            }.getOrDefault(AlertPreferences())
        },
        preferencesSaver = { account, preferences ->
            Prefs.setString(
                "alert.preferences.$account",
                JsonConfig.json.encodeToString(preferences)
            )
        },
        alertFilter = { signal ->
            TradingDayChecker.shouldAlert(
                signal.klineFreq,
                signal.structuralTime,
                signal.signalTime,
                signal.securityCode
            )
        }
    )

    /**
     * This is the manager's own flow, exposed directly with no copy or mapping.
     */
    val state: StateFlow<AlertDeliveryState> = stateHolder.state

    fun selectSymbol(account: String?) {
        // The account may be null, and it is passed to select unchanged.
        viewModelScope.launch {
            stateHolder.select(account)
        }
    }

    fun reload() {
        viewModelScope.launch {
            stateHolder.reset()
        }
    }

    fun dismiss() {
        viewModelScope.launch {
            stateHolder.refreshPreferences()
        }
    }

    fun scheduleSave(
        account: String,
        preferences: AlertPreferences,
        revision: Long,
        persist: Boolean
    ) {
        // A save is dropped at call time if no target is current or the target belongs to another
        // account.
        val target = GlobalViewModel.currentTarget ?: return
        if (target.account != account) {
            return
        }
        viewModelScope.launch {
            // The target is checked again inside the coroutine, because it may have changed before
            // the coroutine runs. A stale revision is also dropped: revision 3 is ignored when
            // configRevision is 5, while an equal revision goes through.
            if (GlobalViewModel.currentTarget != target) {
                return@launch
            }
            if (GlobalViewModel.stateFlow.value.configRevision > revision) {
                return@launch
            }
            stateHolder.updatePreferences(account, preferences, persist)
        }
    }

    fun savePreferences(preferences: AlertPreferences, onSaved: () -> Unit) {
        viewModelScope.launch {
            stateHolder.savePreferences(preferences, onSaved)
        }
    }

    /** 无账号或正在加载/保存时忽略; 声音关闭时先停止播放 */
    fun notifyAlert() {
        // The state snapshot is read on the calling thread. So stopSound runs before the launched
        // toggleSound does.
        val alertState = state.value
        if (alertState.account == null ||
            alertState.loading ||
            alertState.saving
        ) return
        if (alertState.preferences.sound) {
            stopSound()
        }
        viewModelScope.launch {
            stateHolder.toggleSound()
        }
    }

    fun stopAlert() {
        viewModelScope.launch {
            stateHolder.toggleToast()
        }
    }

    /** 发送交易点提醒 */
    fun sendTradePointAlert(
        account: String,
        data: TradePointAlertResponse,
        canAlert: () -> Boolean
    ) {
        viewModelScope.launch {
            // canAlert is checked before and after the suspending trading-day check. If it turns
            // false during that check, no alert is sent.
            if (!canAlert()) return@launch
            if (TradingDayChecker.shouldAlertAsync(
                    data.klineFreq,
                    data.structuralTime,
                    data.signalTime,
                    data.securityCode
                ) && canAlert()
            ) {
                stateHolder.onAlert(account, data)
            }
        }
    }

    fun sendTradePointAlerts(dataList: List<TradePointAlertResponse>, canAlert: () -> Boolean) {
        viewModelScope.launch {
            // canAlert is evaluated inside the coroutine, not at the moment the call is made.
            if (canAlert()) {
                stateHolder.enqueueAll(dataList)
            }
        }
    }

    fun startAlerts(canAlert: () -> Boolean) {
        viewModelScope.launch {
            if (canAlert()) {
                stateHolder.clearQueue()
            }
        }
    }

    fun stopSound() {
        // The same player object is given to the manager, so this stops its playback right away
        // without launching a coroutine.
        PlatformAlertAudio.stop()
    }

    /** 预览: 先停止当前播放 */
    fun setAlertCount(repeatCount: Int) {
        stopSound()
        viewModelScope.launch {
            stateHolder.previewKnocks(repeatCount)
        }
    }
}
