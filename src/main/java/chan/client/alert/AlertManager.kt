/*
 * Runs alert delivery for one selected account: it loads and saves that account's alert
 * preferences, drops duplicate alerts, shows toasts and plays knock sounds one after another. A
 * `generation` counter marks fetch and save coroutines as stale once the account changes or
 * preferences are applied directly, and `isCurrent` discards their results. A separate
 * `soundGeneration` does the same for the sound loop whenever `stopSound` runs. Alerts that arrive
 * before preferences are ready wait in `pendingAlerts` and are handled, in arrival order, once a
 * fetch finishes or a forced update lands. Observers read everything through the `state` flow.
 */
package chan.client.alert

import dzx.chan.client.api.data.TradePointAlertResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AlertManager(
    private val scope: CoroutineScope,
    private val targetProvider: () -> AlertPreferenceSession?,
    private val fetchPreferences: suspend (String) -> Result<AlertPreferences>,
    private val writePreferences: suspend (String, AlertPreferences) -> Result<AlertPreferences>,
    private val player: AlertPlayer,
    private val toastNotifier: (String) -> Unit,
    private val soundMessageNotifier: (String) -> Unit,
    private val preferencesLoader: (String) -> AlertPreferences,
    private val preferencesSaver: (String, AlertPreferences) -> Unit,
    private val alertFilter: (TradePointAlertResponse) -> Boolean
) {
    /**
     * Single source of the visible state; every step replaces it with a `copy` and never mutates
     * it in place.
     */
    private val mutableState = MutableStateFlow(AlertDeliveryState())
    val state: StateFlow<AlertDeliveryState> = mutableState.asStateFlow()
    /**
     * Bumped by `reset` and `updatePreferences`; each coroutine captures the value at launch and
     * ignores its result if the counter has moved.
     */
    private var generation = 0L
    private var preferenceJob: Job? = null
    /**
     * Set only by a forced `updatePreferences` that arrives during a save. The save coroutine
     * always clears it and applies it only when the write fails.
     */
    private var pendingPreferences: AlertPreferences? = null
    private var soundJob: Job? = null
    private var soundGeneration = 0L
    /**
     * Replaced on `reset`, so duplicate tracking never carries over from one account to the next.
     */
    private var dedupQueue = TradePointAlertCache()
    /**
     * Alerts that passed the duplicate check while `ready` was false.
     */
    private val pendingAlerts = ArrayDeque<TradePointAlertResponse>()
    /**
     * FIFO of cues drained by at most one `soundJob` at a time.
     */
    private val soundCues = ArrayDeque<SoundCue>()

    fun select(symbol: String?) {
        // Re-selecting an account whose preferences are already loaded does nothing. A
        // not-yet-ready account falls through and reloads without a reset, so its queued alerts
        // survive.
        if (mutableState.value.account == symbol && mutableState.value.ready) return
        if (mutableState.value.account != symbol) reset()
        // A null symbol leaves the default state that `reset` just set.
        if (symbol == null) return
        // Shows the locally cached preferences at once, before the network fetch in
        // `refreshPreferences` returns.
        mutableState.value = mutableState.value.copy(
            account = symbol,
            preferences = preferencesLoader(symbol)
        )
        player.setMuted(mutableState.value.preferences.sound)
        refreshPreferences()
    }

    fun reset() {
        generation += 1
        preferenceJob?.cancel()
        preferenceJob = null
        pendingPreferences = null
        stopSound()
        player.setMuted(false)
        pendingAlerts.clear()
        dedupQueue = TradePointAlertCache()
        mutableState.value = AlertDeliveryState()
    }

    fun refreshPreferences() {
        // Runs only when the session matches the selected account and no fetch or save is in
        // flight.
        val target = targetProvider() ?: return
        if (target.account != mutableState.value.account) return
        if (mutableState.value.loading || mutableState.value.saving) return
        val id = generation
        mutableState.value = mutableState.value.copy(loading = true, error = null)
        preferenceJob = scope.launch {
            val fetched = try {
                fetchPreferences(target.accessToken)
            } catch (exception: CancellationException) {
                // Cancellation from `reset` or `updatePreferences` must propagate; any other
                // exception becomes a failed `Result`.
                throw exception
            } catch (_: Exception) {
                Result.failure(IllegalStateException("读取失败"))
            }
            // Drop the result if the account or request generation changed meanwhile
            if (!isCurrent(target.account, id)) return@launch
            val value = fetched.getOrNull()
            if (value != null) {
                preferencesSaver(target.account, value)
                if (!value.sound) stopSound()
                player.setMuted(value.sound)
            }
            // On failure the cached preferences from `select` remain in use. The state still
            // becomes `ready`, so alerts are delivered with the cached settings while the error
            // prompts a retry.
            val stored = value ?: mutableState.value.preferences
            mutableState.value = mutableState.value.copy(
                preferences = stored,
                loading = false,
                ready = true,
                error = if (value == null) "读取提醒方式失败，暂用此账号缓存；请重试" else null
            )
            // `handleAlert` never adds to `pendingAlerts`, so this loop ends once the buffer is
            // empty.
            while (pendingAlerts.isNotEmpty()) handleAlert(pendingAlerts.removeFirst())
        }
    }

    /**
     * Applies preferences locally without a network write. When not forced, it only supplies a
     * value before the first fetch completes.
     */
    fun updatePreferences(symbol: String, preferences: AlertPreferences, force: Boolean) {
        if (symbol != mutableState.value.account) return
        if (targetProvider()?.account != symbol) return
        if (mutableState.value.saving) {
            // A forced update during a save is parked and used only if that save fails.
            if (force) pendingPreferences = preferences
            return
        }
        // Example: once a fetch has finished, `ready` is true, so a call with `force` false
        // returns here.
        if (mutableState.value.ready && !force) return
        // Bumping the generation makes any fetch still running drop its result instead of
        // overwriting these preferences.
        generation += 1
        preferenceJob?.cancel()
        if (!preferences.sound) stopSound()
        player.setMuted(preferences.sound)
        preferencesSaver(symbol, preferences)
        mutableState.value = mutableState.value.copy(
            preferences = preferences,
            loading = false,
            ready = true,
            error = null
        )
        while (pendingAlerts.isNotEmpty()) handleAlert(pendingAlerts.removeFirst())
    }

    fun savePreferences(preferences: AlertPreferences, onSaved: () -> Unit) {
        val target = targetProvider() ?: return
        if (target.account != mutableState.value.account) return
        // The same guards as `refreshPreferences`: saving during a load, or a second save, is
        // ignored.
        if (mutableState.value.loading || mutableState.value.saving) return
        preferenceJob?.cancel()
        // The generation is captured but not bumped, so only a `reset` or an account switch
        // invalidates the write.
        val id = generation
        mutableState.value = mutableState.value.copy(
            pendingPreferences = preferences,
            saving = true,
            error = null
        )
        preferenceJob = scope.launch {
            val result = try {
                writePreferences(target.account, preferences)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                Result.failure(IllegalStateException("保存失败"))
            }
            if (!isCurrent(target.account, id)) return@launch
            val saved = result.getOrNull()
            // Preferences pushed while saving take over when the save fails
            val fallback = pendingPreferences
            pendingPreferences = null
            // On failure the parked forced preferences win if present; otherwise the previous
            // preferences stay.
            if (saved == null) {
                if (fallback != null) {
                    if (!fallback.sound) stopSound()
                    player.setMuted(fallback.sound)
                    preferencesSaver(target.account, fallback)
                }
                mutableState.value = mutableState.value.copy(
                    preferences = fallback ?: mutableState.value.preferences,
                    pendingPreferences = null,
                    saving = false,
                    error = "保存提醒方式失败，请重试"
                )
                return@launch
            }
            if (!saved.sound) stopSound()
            player.setMuted(saved.sound)
            preferencesSaver(target.account, saved)
            mutableState.value = mutableState.value.copy(
                preferences = saved,
                pendingPreferences = null,
                saving = false,
                ready = true,
                soundIssue = if (saved.sound) mutableState.value.soundIssue else null
            )
            // Invoked only after a successful, still-current write.
            onSaved()
        }
    }

    /**
     * Flips the current flag through `savePreferences`, so it is ignored while a load or save is
     * running.
     */
    fun toggleSound() {
        savePreferences(
            mutableState.value.preferences.copy(sound = !mutableState.value.preferences.sound),
            {}
        )
    }

    fun toggleToast() {
        savePreferences(
            mutableState.value.preferences.copy(toast = !mutableState.value.preferences.toast),
            {}
        )
    }

    fun enqueueAll(alerts: List<TradePointAlertResponse>) {
        // Only records the alerts in the cache; nothing is shown or played here.
        for (alert in alerts) dedupQueue.record(alert)
    }

    fun clearQueue() {
        dedupQueue.markAllRead()
    }

    fun onAlert(symbol: String, alert: TradePointAlertResponse) {
        if (symbol != mutableState.value.account) return
        if (targetProvider()?.account != symbol) return
        // Alerts that `consumeUpdate` rejects as duplicates are dropped here.
        val deduped = dedupQueue.consumeUpdate(alert) ?: return
        if (!mutableState.value.ready) {
            pendingAlerts.addLast(deduped)
        } else {
            handleAlert(deduped)
        }
    }

    fun previewKnocks(knocks: Int) {
        // `player.start()` runs before the cue is queued. The cue has no alert, so the filter
        // check in the loop never skips it, and the sound preference is not consulted.
        if (knocks !in 1..3) return
        player.start()
        enqueueCue(SoundCue(knocks = knocks, preview = true))
    }

    private fun handleAlert(alert: TradePointAlertResponse) {
        if (!alertFilter(alert)) return
        if (mutableState.value.preferences.toast) {
            // Example: a `CANDIDATE` alert gets the " 待确认预警" suffix; every other status gets "
            // 预警".
            val suffix = if (alert.lifecycleStatus == "CANDIDATE") " 待确认预警" else " 预警"
            toastNotifier("${alert.securityName} 出现 ${alert.signalType}$suffix")
        }
        if (!mutableState.value.preferences.sound) return
        // No cue is queued when `parseCount` cannot read a knock count from the signal type.
        val knocks = AlertCountParser.parseCount(alert.signalType) ?: return
        enqueueCue(SoundCue(knocks = knocks, alert = alert))
    }

    private fun enqueueCue(cue: SoundCue) {
        soundCues.addLast(cue)
        // While a loop is already running, it will pick up the new cue, so no second job is
        // started.
        if (soundJob?.isActive == true) return
        val id = soundGeneration
        soundJob = scope.launch {
            while (soundCues.isNotEmpty()) {
                val next = soundCues.removeFirst()
                val alert = next.alert
                // Skip cues whose alert no longer passes the filter
                if (alert != null && !alertFilter(alert)) continue
                val result = try {
                    player.playAlert(next.knocks)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    PlayResult.UNAVAILABLE
                }
                // `stopSound` bumped the counter during playback; exit without touching state,
                // since the queue was cleared.
                if (id != soundGeneration) return@launch
                val issue = when (result) {
                    PlayResult.PLAYED -> null
                    PlayResult.NEEDS_GESTURE -> "声音尚未启用，请在提醒方式中点击试听"
                    PlayResult.UNAVAILABLE -> "声音播放失败，请检查音量或音频设备后重试"
                }
                // The notifier fires only when the issue changes, so a run of identical failures
                // produces one message.
                if (issue != null && issue != mutableState.value.soundIssue) {
                    soundMessageNotifier(issue)
                }
                mutableState.value = mutableState.value.copy(soundIssue = issue)
                // Spaces consecutive played cues 600 ms apart; failed plays move on immediately.
                if (result == PlayResult.PLAYED) delay(600)
                if (next.preview && !mutableState.value.preferences.sound) {
                    player.setMuted(false)
                }
            }
        }
    }

    private fun stopSound() {
        // Makes a loop suspended in `playAlert` or `delay` exit at its generation check even if it
        // resumes.
        soundGeneration += 1
        soundCues.clear()
        soundJob?.cancel()
        soundJob = null
        player.stop()
    }

    private fun isCurrent(symbol: String, id: Long): Boolean {
        // A result counts only if no reset or forced update happened and both the selected and the
        // session account still match.
        return id == generation &&
            mutableState.value.account == symbol &&
            targetProvider()?.account == symbol
    }

    /**
     * `preview` marks cues from `previewKnocks`; `alert` is null for those cues.
     */
    private data class SoundCue(
        val knocks: Int,
        val preview: Boolean = false,
        val alert: TradePointAlertResponse? = null
    )
}
