/*
 * Renders a dropdown that shows the current AdjustmentType and lets the user pick another. A
 * disabled text field acts as the menu anchor, and its decoration box draws the label plus an
 * arrow that flips with the local expanded flag. The menu lists the AdjustmentType entries, marks
 * the one equal to currentAdjustmentType with a check icon, and on selection calls onClick and
 * then closes. The selector keeps no selection of its own, so the caller must pass the chosen type
 * back as currentAdjustmentType before the label and check mark change.
 */
package chan.client.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.constant.ColorConstant
import dzx.chan.client.icons.CheckIcon
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.withMask
import app.chan.client.theme.AdaptivePopupMenuStyle

/**
 * 复权类型选择器
 */
@Composable
fun AdjustmentTypeSelector(
  currentAdjustmentType: AdjustmentType,
  compactLabel: Boolean = false,
  onClick: (AdjustmentType) -> Unit
) {
  // This open/closed flag is kept across recompositions by remember, and it is the only state this
  // composable owns.
  val expanded = remember { mutableStateOf(false) }
  // For example, with compactLabel true and HFQ current the label is "后"; with compactLabel false
  // it is the type's description.
  val showType = if (compactLabel) currentAdjustmentType.toShortLabel() else currentAdjustmentType.description
  ExposedDropdownMenuBox(
    expanded = expanded.value,
    onExpandedChange = { expanded.value = !expanded.value }
  ) {
    // onValueChange ignores input and enabled is false, so the text never changes. Taps reach the
    // box through menuAnchor, which toggles expanded via onExpandedChange.
    BasicTextField(
      value = showType,
      onValueChange = {},
      modifier = Modifier
        .background(Color.Transparent)
        .padding(horizontal = 6.dp, vertical = 2.dp)
        .menuAnchor(
          type = ExposedDropdownMenuAnchorType.PrimaryNotEditable,
          enabled = true
        )
        .withMask(),
      enabled = false,
      readOnly = false,
      textStyle = ColorConstant.normalTextStyle,
      singleLine = true,
      cursorBrush = SolidColor(Color.Transparent),
      decorationBox = { innerTextField ->
        // The label is drawn directly; the inner text field is not shown.
        Row (
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.End
        ) {
          MobileCompatibleText(showType, style = ColorConstant.getTextStyle(false))
          // The contentDescription switches between "收起" and "展开" together with the arrow
          // direction, so accessibility text matches the menu state.
          Icon(
            imageVector = if (expanded.value) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
            contentDescription = if (expanded.value) "收起" else "展开",
            modifier = Modifier.padding(start = 8.dp),
            tint = MaterialTheme.colorScheme.onSurface
          )
        }
      }
    )

    // Both the outside-dismiss path and item selection set expanded to false, so the arrow resets
    // either way.
    ExposedDropdownMenu(
      expanded = expanded.value,
      onDismissRequest = { expanded.value = false },
      modifier = Modifier.widthIn(min = 150.dp, max = 200.dp),
      shape = AdaptivePopupMenuStyle.shape,
      containerColor = AdaptivePopupMenuStyle.containerColor,
      tonalElevation = AdaptivePopupMenuStyle.tonalElevation,
      shadowElevation = AdaptivePopupMenuStyle.shadowElevation,
      border = AdaptivePopupMenuStyle.border
    ) {
      // Entries appear in declaration order, so a new enum constant gets a row here automatically.
      AdjustmentType.entries.forEach { item ->
        DropdownMenuItem(
          text = {
            MobileCompatibleText(item.description, style = ColorConstant.normalTextStyle)
          },
          onClick = {
            onClick(item)
            expanded.value = false
          },
          modifier = Modifier.fillMaxWidth(),
          leadingIcon = {
            if (item == currentAdjustmentType) {
              Icon(
                imageVector = CheckIcon.checkIcon,
                contentDescription = "",
                modifier = Modifier
                  .width(36.dp)
                  .padding(start = 8.dp),
                tint = MaterialTheme.colorScheme.onSurface
              )
            } else {
              // This empty text has the same 36 dp width as the check icon, so unchecked rows keep
              // their text aligned with the checked row.
              MobileCompatibleText(
                "",
                modifier = Modifier
                  .width(36.dp)
                  .padding(start = 8.dp)
              )
            }
          }
        )
      }
    }
  }
}

/**
 * The when has no else branch, so it must cover every AdjustmentType constant, and adding a
 * constant fails to compile until it gets a label here.
 */
fun AdjustmentType.toShortLabel(): String {
  return when (this) {
    AdjustmentType.QFQ -> "前"
    AdjustmentType.HFQ -> "后"
    AdjustmentType.NONE -> "未"
  }
}
