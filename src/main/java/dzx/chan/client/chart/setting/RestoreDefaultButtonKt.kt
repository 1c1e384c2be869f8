/*
 * Shows a restore-defaults text button that opens a confirmation dialog before calling onRestore.
 * Whether the dialog is open is held in remembered local state, which the button sets and both
 * dialog actions clear.
 */
package dzx.chan.client.chart.setting

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import dzx.chan.client.userinfo.ConfirmDialog

@Composable
fun RestoreDefaultButton(
    indicatorName: String,
    modifier: Modifier = Modifier,
    onRestore: () -> Unit,
) {
    // remember keeps the flag across recompositions, but it is not kept across configuration
    // changes.
    var isDialogShown by remember { mutableStateOf(false) }
    TextButton(
        onClick = { isDialogShown = true },
        modifier = modifier,
    ) { Text("恢复默认配置") }
    // onRestore runs only on confirm, right after the dialog is closed; dismissing just closes it.
    if (isDialogShown) ConfirmDialog(
        title = "恢复默认配置",
        message = "您确定要恢复 $indicatorName 的默认配置吗？",
        confirmText = "恢复",
        onConfirm = {
            isDialogShown = false
            onRestore()
        },
        onDismiss = { isDialogShown = false },
    )
}
