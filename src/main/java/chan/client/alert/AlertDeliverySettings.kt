/*
 * Shows two check boxes for toast and sound alert delivery, bound to the shared AlertViewModel
 * state. Each tick saves a copy of the shown preferences with only that one flag changed.
 */
package chan.client.alert

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import app.chan.client.mobile.MobileCompatibleText

/** How the signed-in account's trade-point alerts are delivered: a toast, a sound, or both. */
@Composable
fun AlertDeliverySettings() {
    val state by AlertViewModel.state.collectAsState()
    // A pending choice that is being saved outranks the stored one, so a tick shows at once.
    val preferences = state.pendingPreferences ?: state.preferences
    // Each save therefore starts from settled preferences, because the boxes lock until the last
    // save ends.
    val enabled = state.account != null && !state.loading && !state.saving
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(preferences.toast, { AlertViewModel.savePreferences(preferences.copy(toast = it)) {} }, enabled = enabled)
        MobileCompatibleText("弹窗提醒")
        Checkbox(preferences.sound, { AlertViewModel.savePreferences(preferences.copy(sound = it)) {} }, enabled = enabled)
        MobileCompatibleText("声音提醒")
    }
}
