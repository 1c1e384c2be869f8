/*
 * Drives AlertManager with in-memory fakes: a deferred the test completes to supply fetched
 * preferences, a writer that accepts only account u1, a silent player and a toast collector. Each
 * test selects u1 and feeds alerts through onAlert and enqueueAll. It then reads which toast texts
 * came out, so delivery is observed only through the toasts list.
 */
package chan.client.alert

import dzx.chan.client.api.data.TradePointAlertResponse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

/** Which pushed trade-point alerts AlertManager delivers (toasts) for the signed-in account. */
class AlertDeliveryTest {
    private val toasts = mutableListOf<String>()
    /**
     * Stays incomplete until a test completes it, and alerts arriving meanwhile are held.
     * Completing it with a failure also releases them.
     */
    private val fetched = CompletableDeferred<Result<AlertPreferences>>()

    private val manager = AlertManager(
        scope = CoroutineScope(Dispatchers.Unconfined),
        targetProvider = { AlertPreferenceSession("u1", "token") },
        fetchPreferences = { fetched.await() },
        // Like GlobalViewModel.saveAlertPreferences, the save refuses any but the signed-in account.
        writePreferences = { account, preferences ->
            if (account == "u1") Result.success(preferences) else Result.failure(IllegalStateException("账号已切换"))
        },
        player = object : AlertPlayer {
            override fun start() {}
            override fun setMuted(muted: Boolean) {}
            override suspend fun playAlert(count: Int) = PlayResult.PLAYED
            override fun stop() {}
        },
        toastNotifier = { toasts += it },
        soundMessageNotifier = {},
        preferencesLoader = { AlertPreferences() },
        preferencesSaver = { _, _ -> },
        alertFilter = { it.securityCode != "FILTERED" },
    )

    private fun alert(id: String, type: String = "1B", status: String = "CONFIRMED", read: Boolean = false, code: String = "600036") =
        TradePointAlertResponse(id = id, securityCode = code, securityName = "招商银行", signalType = type, lifecycleStatus = status, lifecycleVersion = 1, read = read)

    @Test
    fun `an alert is toasted once for the current account, but read, invalidated, filtered and other accounts' alerts are not`() {
        manager.select("u1")
        fetched.complete(Result.success(AlertPreferences(toast = true, sound = false)))
        // Enqueuing listed as already read means its later onAlert adds no toast.
        manager.enqueueAll(listOf(alert("listed", read = true)))

        manager.onAlert("u1", alert("a"))
        // A second onAlert for the same id a adds no second toast.
        manager.onAlert("u1", alert("a"))
        manager.onAlert("u1", alert("listed"))
        manager.onAlert("u1", alert("gone", status = "INVALIDATED"))
        manager.onAlert("u1", alert("other", code = "FILTERED"))
        manager.onAlert("u2", alert("u2"))
        manager.onAlert("u1", alert("c", type = "2S", status = "CANDIDATE"))

        // Only a and c remain. The CONFIRMED 1B gets the plain wording, while the CANDIDATE 2S
        // gets the 待确认 wording.
        assertEquals(listOf("招商银行 出现 1B 预警", "招商银行 出现 2S 待确认预警"), toasts)
    }

    @Test
    fun `alerts that arrive before the preferences are read are delivered in order once they are, and none after mark-all-read`() {
        manager.select("u1")
        manager.onAlert("u1", alert("a", type = "1B"))
        manager.onAlert("u1", alert("b", type = "3S"))
        assertEquals(emptyList(), toasts)

        // A failed fetch still releases the held alerts, in arrival order: 1B before 3S.
        fetched.complete(Result.failure(IllegalStateException("offline")))
        assertEquals(listOf("招商银行 出现 1B 预警", "招商银行 出现 3S 预警"), toasts)

        manager.enqueueAll(listOf(alert("c")))
        // clearQueue after enqueueAll keeps c from being toasted when it later arrives, so the
        // count stays at the two earlier toasts.
        manager.clearQueue()
        manager.onAlert("u1", alert("c"))
        assertEquals(2, toasts.size)
    }

    @Test
    fun `a saved preference is written for the signed-in account and then rules delivery`() {
        manager.select("u1")
        fetched.complete(Result.success(AlertPreferences(toast = true, sound = false)))
        // The save goes through writePreferences for u1, which succeeds. The new preferences
        // therefore replace the fetched ones, and toast=false silences a.
        manager.savePreferences(AlertPreferences(toast = false, sound = false)) {}

        assertEquals(AlertPreferences(toast = false, sound = false), manager.state.value.preferences)
        manager.onAlert("u1", alert("a"))
        assertEquals(emptyList(), toasts)
    }
}
