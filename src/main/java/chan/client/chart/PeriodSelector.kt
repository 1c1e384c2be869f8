/*
 * Renders a picker for the chart's K-line period, with an optional time-share entry beside the
 * frequencies. PeriodSelector picks one of two layouts: a dropdown anchored on a read-only text
 * field when compact is set or the host platform is tablet or phone, and otherwise a horizontal
 * row of PeriodSelectorItem cells. The caller owns the selection: currentKlineFreq and
 * timeShareSelected are only read, and picks are reported through onClick and onTimeShareClick.
 * The only local state is the dropdown's expanded flag, which each menu callback clears after
 * forwarding the pick.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import dzx.chan.client.constant.ColorConstant
import dzx.chan.client.icons.CheckIcon
import dzx.chan.client.enum.PlatformType
import app.chan.client.mobile.withMask
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.theme.AdaptivePopupMenuStyle
import app.chan.client.util.SessionStore
import dzx.chan.client.chart.enum.KlineFreq

/**
 * One tappable cell of the row layout. checked only switches the text style through
 * ColorConstant.getTextStyle, so the cell itself holds no selection state.
 */
@Composable
fun PeriodSelectorItem(title: String, checked: Boolean, onClick: () -> Unit) {
    // Padding comes before clickable in the chain, so the 6dp and 2dp margins sit outside the
    // click area, and only the inner box, stretched to the row height, reacts to taps.
    Box(
        modifier = Modifier
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .fillMaxHeight()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        MobileCompatibleText(title, style = ColorConstant.getTextStyle(checked))
    }
}

@Composable
fun PeriodSelector(
    currentKlineFreq: KlineFreq,
    onClick: (KlineFreq) -> Unit,
    modifier: Modifier = Modifier,
    timeShareSelected: Boolean = false,
    onTimeShareClick: (() -> Unit)? = null,
    compact: Boolean = false
) {
    // Compact layouts and mobile platforms show the periods in a dropdown instead of a row
    if (compact || PlatformType.Tablet == SessionStore.host.platformType || PlatformType.Phone == SessionStore.host.platformType) {
        // expanded is remembered, so it survives recomposition. It starts again at false whenever
        // this branch leaves and re-enters composition, for example when compact changes.
        var expanded by remember { mutableStateOf(false) }
        // The Boolean the box passes in is ignored and the flag is simply toggled, so tapping the
        // anchor opens a closed menu and closes an open one. Remembering the lambda once is enough
        // because it writes through the delegated state, not a captured copy.
        val onExpandedChange: (Boolean) -> Unit = remember { { expanded = !expanded } }
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = onExpandedChange,
            modifier = modifier
        ) {
            // Time-share wins over the frequency. If timeShareSelected is true, the anchor reads
            // 分时 whatever currentKlineFreq holds.
            val displayText = if (timeShareSelected) "分时" else currentKlineFreq.description
            // The anchor type is the non-editable kind and enabled is forced to true, so taps on
            // the anchor still open the menu even though the text field below is disabled.
            val menuAnchorModifier = Modifier
                .background(Color.Transparent)
                .padding(horizontal = 6.dp, vertical = 2.dp)
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true)
            // The field is disabled and its onValueChange discards input, so it is display-only.
            // The decorationBox draws displayText and the arrow itself and never calls
            // innerTextField, so the field's own text is not placed.
            BasicTextField(
                value = displayText,
                onValueChange = { _ -> },
                modifier = menuAnchorModifier.withMask(),
                enabled = false,
                textStyle = ColorConstant.normalTextStyle,
                singleLine = true,
                cursorBrush = SolidColor(Color.Transparent),
                decorationBox = { innerTextField ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.End,
                    ) {
                        MobileCompatibleText(
                            displayText,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        // The arrow and its spoken label follow expanded, pointing up and reading
                        // 收起 while the menu is open.
                        Icon(
                            if (expanded) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                            contentDescription = if (expanded) "收起" else "展开",
                            tint = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.padding(start = 8.dp)
                        )
                    }
                }
            )
            // Dismissal sets expanded to false rather than toggling it, so a tap outside or a back
            // press always leaves the menu closed. The menu width is clamped between 100dp and
            // 180dp.
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = remember { { expanded = false } },
                modifier = Modifier.widthIn(min = 100.dp, max = 180.dp),
                shape = AdaptivePopupMenuStyle.shape,
                containerColor = AdaptivePopupMenuStyle.containerColor,
                tonalElevation = AdaptivePopupMenuStyle.tonalElevation,
                shadowElevation = AdaptivePopupMenuStyle.shadowElevation,
                border = AdaptivePopupMenuStyle.border
            ) {
                // The time-share entry appears only when the caller supplies a callback, in both
                // layouts.
                if (onTimeShareClick != null) {
                    // Keyed on the callback, so a new onTimeShareClick rebuilds the lambda. The
                    // caller is notified first, and then the menu closes.
                    val onTimeShareMenuClick = remember(onTimeShareClick) {
                        {
                            onTimeShareClick()
                            expanded = false
                        }
                    }
                    DropdownMenuItem(
                        text = {
                            MobileCompatibleText(
                                "分时",
                                style = MaterialTheme.typography.bodySmall
                            )
                        },
                        onClick = onTimeShareMenuClick,
                        modifier = Modifier.fillMaxWidth(),
                        leadingIcon = {
                            if (timeShareSelected) {
                                Icon(
                                    CheckIcon.checkIcon,
                                    contentDescription = "",
                                    modifier = Modifier
                                        .width(28.dp)
                                        .padding(start = 8.dp),
                                    tint = MaterialTheme.colorScheme.onSurface
                                )
                            } else {
                                // When the row is not selected, a blank 28dp slot replaces the
                                // check icon so that the labels of checked and unchecked rows stay
                                // aligned.
                                MobileCompatibleText(
                                    "",
                                    modifier = Modifier
                                        .width(28.dp)
                                        .padding(start = 8.dp)
                                )
                            }
                        }
                    )
                }
                // Only visible frequencies are listed, in enum declaration order. Each item's
                // click lambda is remembered per onClick and item pair, and it forwards the pick
                // before closing the menu.
                KlineFreq.entries.filter { it.visible }.forEach { item ->
                    val onItemClick = remember(onClick, item) {
                        {
                            onClick(item)
                            expanded = false
                        }
                    }
                    DropdownMenuItem(
                        text = {
                            MobileCompatibleText(
                                item.description,
                                style = MaterialTheme.typography.bodySmall
                            )
                        },
                        onClick = onItemClick,
                        modifier = Modifier.fillMaxWidth(),
                        leadingIcon = {
                            if (!timeShareSelected && item == currentKlineFreq) {
                                // A frequency row is checked only when time-share is off and the
                                // row matches currentKlineFreq. With timeShareSelected true, only
                                // the 分时 row shows the check, so at most one row is ever marked.
                                Icon(
                                    CheckIcon.checkIcon,
                                    contentDescription = "",
                                    modifier = Modifier
                                        .width(28.dp)
                                        .padding(start = 8.dp),
                                    tint = MaterialTheme.colorScheme.onSurface
                                )
                            } else {
                                MobileCompatibleText(
                                    "",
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
    } else {
        // The row layout keeps no state of its own. Each cell reports straight to the caller's
        // callbacks.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = modifier
        ) {
            if (onTimeShareClick != null) {
                // The caller's time-share callback is passed through unchanged, and
                // timeShareSelected drives its highlight directly.
                PeriodSelectorItem("分时", timeShareSelected, onTimeShareClick)
            }
            KlineFreq.entries.forEach { item ->
                if (item.visible) {
                    // The highlight rule is the same as the menu's check rule. A frequency is
                    // highlighted only if time-share is off and it equals currentKlineFreq.
                    PeriodSelectorItem(
                        item.description,
                        !timeShareSelected && currentKlineFreq == item
                    ) {
                        // There is no menu to close here, so the tap only forwards the chosen
                        // frequency.
                        onClick(item)
                    }
                }
            }
        }
    }
}
