package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText

/**
 * A labelled action. With [layoutChange] (compact tool rows) only the icon is drawn and the label becomes its
 * description; otherwise the icon is followed by the label.
 */
@Composable
fun ActionButton(
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    layoutChange: Boolean = false,
    icon: @Composable () -> Unit,
) = ActionButton(title = label, onClick = onClick, modifier = modifier, enabled = enabled, iconOnly = layoutChange, icon = icon)

/** The title form: [iconOnly] draws just the icon; [toolbar] a text button in [fontSize]. */
@Composable
fun ActionButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    iconOnly: Boolean = false,
    toolbar: Boolean = false,
    fontSize: TextUnit = TextUnit.Unspecified,
    icon: (@Composable () -> Unit)? = null,
) {
    if (iconOnly && icon != null) {
        IconButton(onClick = onClick, modifier = modifier.semantics { contentDescription = title }, enabled = enabled) { icon() }
    } else {
        TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
            if (icon != null) {
                icon()
                if (!toolbar) Spacer(Modifier.width(6.dp))
            }
            MobileCompatibleText(title, fontSize = fontSize)
        }
    }
}
