/*
 * Keeps one shared dialog mode, selected response and filter form in Compose state, so every
 * composable reading them recomposes on change.
 */
package dzx.chan.client.userinfo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dzx.chan.client.api.data.TradePointAlertResponse

internal object TradePointReminderStore {
    var dialogMode by mutableStateOf(ReminderKind.REMINDER)
    var selectedResponse by mutableStateOf<TradePointAlertResponse?>(null)
    var form by mutableStateOf(ReminderFilterFormState())

    /**
     * Puts each property back to the starting value its declaration uses.
     */
    fun reset() {
        dialogMode = ReminderKind.REMINDER
        selectedResponse = null
        form = ReminderFilterFormState()
    }
}
