/*
 * Draws the bell button and its dropdown only from the passed AlertDeliveryState and callbacks;
 * the one piece of local state is whether the menu is open. Opening sets that flag, reports true
 * to onLoadedChange, starts the player and then reloads. The cancel button and dismissal share one
 * close path that resets the flag and reports false. While loading, the check boxes and the test
 * and reload buttons are disabled but cancel stays usable. While saving, cancel is disabled too
 * and dismissal is ignored, so the menu stays open until the save ends.
 */
package chan.client.alert

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dzx.chan.client.userinfo.ActionButton

/**
 * 提醒方式: a bell of [rangeWidth] that opens the delivery settings of [delivery]. Opening re-reads
 * them ([onReload]) and prepares the player ([onStartPlayer]); the check boxes flip toast or sound
 * and save at once; 试听声音 plays one knock, saving sound on first ([onSave]) when it is off.
 * [onLoadedChange] follows whether the menu is open.
 */
@Composable
fun AlertDeliveryToolbar(
    delivery: AlertDeliveryState,
    onToggleSound: () -> Unit,
    onToggleToast: () -> Unit,
    onReload: () -> Unit,
    onSave: (AlertPreferences, () -> Unit) -> Unit,
    onTest: (Int) -> Unit,
    onStartPlayer: () -> Unit,
    hint: String,
    userDetails: String,
    rangeWidth: Dp,
    onLoadedChange: (Boolean) -> Unit,
) {
    val expanded = remember { mutableStateOf(false) }
    // Holding the newest callback lets the dispose handler, registered once under the Unit key,
    // reach the current onLoadedChange rather than the one from the first composition.
    val latestOnLoadedChange = rememberUpdatedState(onLoadedChange)
    DisposableEffect(Unit) { HideOnDispose(latestOnLoadedChange) }
    // Cancel and dismissal both use this, so hiding the menu and reporting false always go
    // together.
    val close = {
        expanded.value = false
        onLoadedChange(false)
    }
    Box {
        ActionButton("提醒方式", enabled = delivery.ready, onClick = {
            expanded.value = true
            onLoadedChange(true)
            onStartPlayer()
            onReload()
        }, modifier = Modifier.size(rangeWidth), layoutChange = true) {
            Icon(Icons.Default.Notifications, contentDescription = null)
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { if (!delivery.saving) close() }) {
            // A pending save outranks the stored preferences, so the boxes reflect a change that
            // is still being saved.
            val shown = delivery.pendingPreferences ?: delivery.preferences
            val editable = !delivery.loading && !delivery.saving
            Column(Modifier.width(260.dp).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(hint, style = MaterialTheme.typography.labelSmall)
                // userDetails appears only while loading, and hint is always shown.
                if (delivery.loading) Text(userDetails, style = MaterialTheme.typography.labelSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(shown.toast, { onToggleToast() }, enabled = editable)
                    Text("弹窗提示")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(shown.sound, { onToggleSound() }, enabled = editable)
                    Text("声音提示")
                }
                delivery.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
                delivery.soundIssue?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
                Row {
                    // With sound on, onTest(1) runs at once. With sound off, a copy with sound on
                    // is saved first and onTest(1) runs only from the save's completion. For
                    // example, toast on and sound off saves toast on and sound on, then plays.
                    TextButton(
                        onClick = { if (shown.sound) onTest(1) else onSave(shown.copy(sound = true)) { onTest(1) } },
                        enabled = editable,
                        content = AlertDeliveryToolbar2.testSoundLambda,
                    )
                    // Reload is offered only after an error.
                    if (delivery.error != null) TextButton(onClick = onReload, enabled = editable, content = AlertDeliveryToolbar2.reloadLambda)
                    TextButton(onClick = close, enabled = !delivery.saving, content = AlertDeliveryToolbar2.cancelLambda)
                }
            }
        }
    }
}
