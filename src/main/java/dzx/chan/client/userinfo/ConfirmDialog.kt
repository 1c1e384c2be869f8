package dzx.chan.client.userinfo

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

/**
 * Asks the user to confirm an action: [onConfirm] runs on the confirm button, [onDismiss] on
 * "取消" or when the dialog is dismissed from outside.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { MobileCompatibleText(title, style = MaterialTheme.typography.titleMedium) },
        text = { MobileCompatibleText(message, style = MaterialTheme.typography.bodyMedium) },
        confirmButton = {
            TextButton(onClick = onConfirm) { MobileCompatibleText(confirmText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { MobileCompatibleText("取消") }
        },
    )
}
