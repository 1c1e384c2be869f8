/*
 * Shows an indicator's title and description in a Material 3 alert dialog whose only button
 * dismisses it. The caller controls whether the dialog is shown: a dismiss request from outside
 * and the button press both call the same onDismiss. When the short-height window local is true,
 * the shape and tonal elevation switch to the app popup style. Otherwise Material defaults are
 * used. The body text scrolls once it reaches its height cap.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.theme.AppPopupStyle
import dzx.chan.client.window.AdaptiveWindowLocals.LocalShortHeight

@Composable
fun IndicatorDescriptionDialog(
    title: String,
    description: String,
    onDismiss: () -> Unit,
) {
    val shortHeight = LocalShortHeight.current
    val dialogShape =
        if (shortHeight) AppPopupStyle.shape else MaterialTheme.shapes.large
    // In short windows AppPopupStyle.smallSpacing, a Dp value, doubles as the elevation.
    val tonalElevation =
        if (shortHeight) AppPopupStyle.smallSpacing else AlertDialogDefaults.TonalElevation
    // Uses the same shape as the dialog so the faint primary-colored outline follows its corners.
    val dialogBorder =
        Modifier.border(
            width = 1.dp,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.22f),
            shape = dialogShape,
        )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { DismissButton(onDismiss = onDismiss) },
        modifier = dialogBorder,
        dismissButton = null,
        icon = null,
        title = { TitleText(title = title) },
        text = { BodyText(description = description) },
        shape = dialogShape,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        tonalElevation = tonalElevation,
    )
}

@Composable
private fun DismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { MobileCompatibleText("我知道了") }
}

@Composable
private fun TitleText(title: String) {
    MobileCompatibleText(title, style = MaterialTheme.typography.labelLarge)
}

@Composable
private fun BodyText(description: String) {
    // Caps the body at 360 dp and makes it scroll, so a long description scrolls inside the dialog
    // instead of growing it further.
    MobileCompatibleText(
        description,
        modifier =
            Modifier.heightIn(max = 360.dp)
                .verticalScroll(rememberScrollState()),
        style = MaterialTheme.typography.bodyMedium,
    )
}
