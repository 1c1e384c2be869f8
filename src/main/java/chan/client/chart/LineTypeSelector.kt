/*
 * Draws a picker for the chart line type in one of two forms. In compact mode, or on a tablet or
 * phone host, it shows a dropdown menu anchored to a read-only text field. Otherwise it shows a
 * horizontal row of clickable labels. In the dropdown form, open or closed is held in one
 * remembered MutableState, which the box, the anchor decoration and the click helpers all read or
 * flip. The picker never stores a selection: it reports the picked type through onClick and draws
 * the current one only from the currentLineType the caller passes in.
 */
package chan.client.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import dzx.chan.client.constant.ColorConstant
import dzx.chan.client.icons.CheckIcon
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.withMask
import dzx.chan.client.enum.PlatformType
import app.chan.client.theme.AdaptivePopupMenuStyle
import app.chan.client.util.SessionStore
import dzx.chan.client.chart.enum.LineType

/**
 * Throws away every edit. The anchor field is disabled and always shows type.desc, so its text can
 * only change when the type passed in changes.
 */
private fun ignoreInput(value: String) = Unit

// Decoration of the read-only field: shows the current line type and an expand/collapse arrow;
// the inner text field itself is not drawn.
@Composable
private fun innerTextField(type: LineType, expanded: MutableState<Boolean>,content:@Composable () -> Unit){
    // The arrow's direction and content description both follow expanded.value, so this decoration
    // is redrawn each time the menu opens or closes.
    Row(
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    )
    {
        MobileCompatibleText(
            type.desc,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium
        )
        Icon(
            if (expanded.value) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
            if (expanded.value) "收起" else "展开",
            Modifier.padding(start = 8.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
/**
 * Serves as the menu's dismiss handler, for example a tap outside the menu. It only closes the
 * menu and leaves the selection as it was.
 */
private fun collapse(expanded: MutableState<Boolean>){
    expanded.value=false
}
/**
 * Reports the chosen type before closing the menu. The new type only shows once the caller passes
 * it back as currentLineType.
 */
private fun collapseAfterSelect(select:((type:LineType)-> Unit),type: LineType,expanded: MutableState<Boolean>){
    select(type)
    expanded.value=false
}
@Composable
private fun lineTypeLabel(item:LineType){
    MobileCompatibleText(
        item.desc,
        style = ColorConstant.normalTextStyle
    )
}
@Composable
private fun lineTypeCheckIcon(item:LineType,type: LineType){
    if (type == item) {
        Icon(
            CheckIcon.checkIcon,
            "",
            Modifier
                .width(28.dp)
                .padding(start = 8.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    } else {
        MobileCompatibleText(
            "",
            modifier = Modifier
                .width(28.dp)
                .padding(start = 8.dp))
    }
}
@Composable
private fun ExposedDropdownMenuBoxScope.lineTypeDropdown(
    type: LineType,
    expanded: MutableState<Boolean>,
    select:((type:LineType)-> Unit)
){
    // Together with the 200dp maximum below, this keeps the popup width between 150dp and 200dp,
    // whatever the label lengths.
    val widthPx = 150.dp
    BasicTextField(
        value = type.desc,
        onValueChange = {  ignoreInput(it) },
        modifier = Modifier
            .background(Color.Transparent)
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .menuAnchor(
                ExposedDropdownMenuAnchorType.PrimaryNotEditable,
                true
            )
            .withMask(),
        enabled = false,
        textStyle = ColorConstant.normalTextStyle,
        singleLine = true,
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = { innerTextField(type, expanded, it) }
    )
    ExposedDropdownMenu(
        expanded = expanded.value,
        onDismissRequest = {  collapse(expanded) },
        modifier = Modifier.widthIn(min = widthPx, max = 200.dp),
        shape = AdaptivePopupMenuStyle.shape,
        containerColor = AdaptivePopupMenuStyle.containerColor,
        tonalElevation = AdaptivePopupMenuStyle.tonalElevation,
        shadowElevation = AdaptivePopupMenuStyle.shadowElevation,
        border = AdaptivePopupMenuStyle.border
    ) {
        // Adds one menu row per LineType entry, in declaration order.
        LineType.entries.forEach { item ->
            DropdownMenuItem(
                text = {
                    lineTypeLabel(item)
                },
                onClick = {
                    collapseAfterSelect(select,item,expanded)
                },
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = {
                    lineTypeCheckIcon(item,type)
                }
            )
        }
    }
}
@Composable
fun LineTypeSelectorItem(title:String,checked:Boolean, onClick:(()->Unit)){
    Box(modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp).fillMaxHeight().clickable {onClick()},
        contentAlignment = Alignment.Center){
        MobileCompatibleText(title, style = ColorConstant.getTextStyle(checked))
    }
}
@Composable
fun LineTypeSelector(currentLineType: LineType, onClick: (LineType) -> Unit,modifier: Modifier = Modifier,
                     compact:Boolean = false){
    // The dropdown form is chosen when compact is true or the host platform is Tablet or Phone.
    // Every other platform type gets the inline row.
    if(compact||
        PlatformType.Tablet==SessionStore.host.platformType||
        PlatformType.Phone == SessionStore.host.platformType){
        // Kept with remember so the open state survives recomposition. The menu starts closed.
        val expanded = remember { mutableStateOf(false) }
        ExposedDropdownMenuBox(
            expanded = expanded.value,
            modifier = modifier,
            onExpandedChange = {expanded.value=!expanded.value }
        ){
            lineTypeDropdown(currentLineType, expanded,onClick)
        }
    }else{
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Every entry becomes a label, and only the one equal to currentLineType is drawn with
            // the checked style. With three entries, for example, three labels appear and one is
            // styled as checked.
            LineType.entries.forEach { item ->
                LineTypeSelectorItem(item.desc, currentLineType == item, { onClick(item) })
            }
        }
    }
}
