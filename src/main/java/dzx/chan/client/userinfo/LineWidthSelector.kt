/*
 * A compact dropdown shows the current line width as whole pixels and lets the user pick a new
 * width from 1 to 9. A read-only text field anchors the menu, and a remembered expanded flag
 * drives both the trailing arrow and the popup. Picking an item reports the width through onChange
 * and closes the menu. The selector keeps no width of its own, so the caller must pass the new
 * value back as lineWidth before the label and check mark change.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

import dzx.chan.client.icons.CheckIcon
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.withMask
import app.chan.client.theme.AdaptivePopupMenuStyle

/**
 * The default modifier fixes the height at 26dp, but any modifier a caller passes replaces it, so
 * a caller wanting that height must add it again.
 */
@Composable
fun LineWidthSelector(
    lineWidth: Float,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier.height(26.dp)
) {
    // Only the open or closed state is held here, and remember keeps it across recompositions.
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = it },
        modifier = modifier
    ) {
        // The label truncates with toInt, so 2.7f reads "2px". Edits are dropped and enabled is
        // false, so the field only displays the value, while menuAnchor ties the popup's position
        // to it.
        BasicTextField(
            value = "${lineWidth.toInt()}px",
            onValueChange = {},
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, MaterialTheme.colorScheme.outline, RectangleShape)
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true)
                .withMask(),
            enabled = false,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
            singleLine = true,
            cursorBrush = SolidColor(Color.Transparent),
            // The field only displays the value; the row draws the label and arrow itself
            decorationBox = { innerTextField ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // innerTextField is never called, so this text is the only visible label and
                    // must use the same formatting as the field value above.
                    MobileCompatibleText(
                        "${lineWidth.toInt()}px",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
                }
            }
        )
        // The popup takes its look from AdaptivePopupMenuStyle and has a fixed 100dp width,
        // whatever the anchor's width.
        ExposedDropdownMenu(
            shape = AdaptivePopupMenuStyle.shape,
            containerColor = AdaptivePopupMenuStyle.containerColor,
            border = AdaptivePopupMenuStyle.border,
            tonalElevation = AdaptivePopupMenuStyle.tonalElevation,
            shadowElevation = AdaptivePopupMenuStyle.shadowElevation,
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.width(100.dp)
        ) {
            // Only whole widths 1 through 9 are offered, so a lineWidth outside that range, or
            // with a fraction, leaves every item unchecked.
            for (i in 1..9) {
                // Choosing the width that is already current still calls onChange before the menu
                // closes.
                DropdownMenuItem(
                    text = {
                        MobileCompatibleText("${i}px", style = MaterialTheme.typography.bodyMedium)
                    },
                    onClick = {
                        onChange(i.toFloat())
                        expanded.value = false
                    },
                    leadingIcon = {
                        if (i.toFloat() == lineWidth) {
                            // The float comparison is exact, so 3.0f checks "3px", but 3.5f checks
                            // nothing even though the label reads "3px".
                            Icon(
                                imageVector = CheckIcon.checkIcon,
                                contentDescription = "",
                                modifier = Modifier
                                    .width(28.dp)
                                    .padding(start = 8.dp),
                                tint = MaterialTheme.colorScheme.onSurface
                            )
                        } else {
                            // An empty text of the same 28dp width keeps unchecked labels lined up
                            // with the checked one.
                            MobileCompatibleText(
                                text = "",
                                modifier = Modifier
                                    .width(28.dp)
                                    .padding(start = 8.dp)
                            )
                        }
                    }
                )
            }
        }
    }
}
