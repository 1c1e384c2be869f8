/*
 * Renders the layout-window picker for the chart: a read-only anchor showing the current layout's
 * icon, and a dropdown listing every LayoutWindowType grouped by pane count. LayoutWindowSelector
 * owns the expanded state and the tooltip state. It builds the groups once, then hands each group
 * to LayoutWindowGroupRow, which draws one LayoutWindowOption tile per type. A tap on a tile flows
 * back up through a wrapper that reports the choice to the caller's onClick and then collapses the
 * menu. The caller owns the current selection, so the highlighted tile changes only after the
 * caller passes a new currentLayoutWindowType.
 */
package chan.client.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.withMask
import app.chan.client.theme.AdaptivePopupMenuStyle
import dzx.chan.client.constant.ColorConstant
import dzx.chan.client.chart.enum.LayoutWindowType

@Composable
fun LayoutWindowSelector(
    currentLayoutWindowType: LayoutWindowType,
    compact: Boolean = false,
    vipFeatureEnabled: Boolean = true,
    onVipFeatureBlocked: () -> Unit = {},
    onClick: (LayoutWindowType) -> Unit
) {
    // Local to this composable, so a parent cannot open or close the menu. It starts collapsed on
    // each new composition.
    val expanded = remember { mutableStateOf(false) }
    val tooltipState = rememberTooltipState()

    // The tooltip is only kept while the compact selector is collapsed.
    LaunchedEffect(compact, expanded.value) {
        // Runs again whenever compact or expanded changes. For example, opening the compact menu
        // turns expanded true, and the tooltip is dismissed. In non-compact mode it is dismissed
        // on every run.
        if (compact && !expanded.value) return@LaunchedEffect
        tooltipState.dismiss()
    }

    // Without keys the groups are computed once per composition, which works because the enum
    // entries cannot change. groupBy keeps declaration order inside each group, and sortedBy
    // orders the groups by ascending paneNum. With entries A(2), B(1), C(2), the result is [(1,
    // [B]), (2, [A, C])].
    val groupedTypes =
        remember {
            LayoutWindowType.entries.groupBy { it.paneNum }.toList().sortedBy { it.first }
        }

    // When the feature is blocked, every tap forces the menu closed and calls onVipFeatureBlocked
    // again, so a menu that is already open also collapses.
    ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = {
        if (vipFeatureEnabled) {
            expanded.value = !expanded.value
        } else {
            expanded.value = false
            onVipFeatureBlocked()
        }
    }) {
        // User input can show the tooltip only while the compact selector is collapsed, which
        // matches the dismissal effect above.
        TooltipBox(
            positionProvider =
                TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below),
            tooltip = {
                PlainTooltip {
                    Text(text = "多级别联动")
                }
            },
            state = tooltipState,
            enableUserInput = compact && !expanded.value,
        ) {
            // The field is disabled and onValueChange ignores input, so the text never changes. It
            // serves as the menu anchor, and menuAnchor is passed true, so taps still open the
            // menu even though the field itself is disabled.
            BasicTextField(
                value = if (compact) currentLayoutWindowType.name else " 多级别联动",
                onValueChange = {},
                modifier =
                    Modifier
                        .background(Color.Transparent)
                        .then(
                            if (compact) {
                                // Compact mode uses a fixed 48dp square with the icon centred in
                                // it. Non-compact mode sizes to its content plus padding.
                                Modifier.size(48.dp)
                            } else {
                                Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                            }
                        )
                        .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
                        .withMask(),
                enabled = false,
                textStyle = ColorConstant.normalTextStyle,
                singleLine = true,
                cursorBrush = SolidColor(Color.Transparent),
                // The field's own text is not drawn; the row below stands in for it.
                decorationBox = { _ ->
                    Row(
                        modifier = if (compact) Modifier.fillMaxSize() else Modifier,
                        horizontalArrangement = if (compact) Arrangement.Center else Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon comes from the current type's resource. Its description is
                        // built from paneNum, so types that share a pane count get the same
                        // description.
                        Image(
                            painter = painterResource(currentLayoutWindowType.resource),
                            contentDescription = "${currentLayoutWindowType.paneNum}窗口布局",
                            modifier = Modifier.size(if (compact) 28.dp else 20.dp).padding(vertical = 1.dp)
                        )
                        // Only the non-compact form shows the label and an arrow, which points up
                        // while the menu is open and down while it is closed.
                        if (!compact) {
                            MobileCompatibleText(
                                text = " 多级别联动",
                                style = ColorConstant.getTextStyle(false)
                            )
                            Icon(
                                imageVector = if (expanded.value) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                                contentDescription = if (expanded.value) "收起" else "展开",
                                modifier = Modifier.padding(start = 8.dp),
                                tint = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }
                }
            )
        }

        // The menu's width is kept between 280dp and 360dp whatever the rows contain. All of its
        // styling comes from AdaptivePopupMenuStyle.
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.widthIn(min = 280.dp, max = 360.dp),
            shape = AdaptivePopupMenuStyle.shape,
            containerColor = AdaptivePopupMenuStyle.containerColor,
            border = AdaptivePopupMenuStyle.border,
            tonalElevation = AdaptivePopupMenuStyle.tonalElevation,
            shadowElevation = AdaptivePopupMenuStyle.shadowElevation
        ) {
            // Each Pair from groupedTypes is destructured into paneNum and its types. The wrapper
            // lambda is remembered per onClick, so it is rebuilt only when the caller passes a new
            // callback.
            groupedTypes.forEachIndexed { index, (paneNum, layoutTypes) ->
                val onTypeClick = remember(onClick) {
                    { clicked: LayoutWindowType ->
                        onClick(clicked)
                        // The menu closes after the choice has been reported, and it closes even
                        // if the caller ignores the selection.
                        expanded.value = false
                    }
                }
                LayoutWindowGroupRow(
                    paneNum = paneNum,
                    layoutTypes = layoutTypes,
                    currentLayoutWindowType = currentLayoutWindowType,
                    onClick = onTypeClick
                )
                // A divider goes only between groups. Three groups get two dividers, and a single
                // group gets none.
                if (index < groupedTypes.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 8.dp),
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.28f)
                    )
                }
            }
        }
    }
}

/**
 * Draws one menu row: the pane count in a fixed 28dp column, then that group's tiles spaced 18dp
 * apart in the weighted remaining width. The row is at least 72dp tall so the 48dp tiles plus
 * padding fit. Tiles do not wrap, so a large group can overflow the menu width.
 */
@Composable
private fun LayoutWindowGroupRow(
    paneNum: Int,
    layoutTypes: List<LayoutWindowType>,
    currentLayoutWindowType: LayoutWindowType,
    onClick: (LayoutWindowType) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MobileCompatibleText(
            text = paneNum.toString(),
            modifier = Modifier.width(28.dp),
            color = ColorConstant.getSecondaryTextColor(),
            style = MaterialTheme.typography.titleMedium
        )
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each enum entry belongs to exactly one group, so at most one tile is highlighted
            // across the whole menu.
            layoutTypes.forEach { layoutType ->
                LayoutWindowOption(
                    layoutWindowType = layoutType,
                    selected = layoutType == currentLayoutWindowType,
                    onClick = onClick
                )
            }
        }
    }
}

/**
 * Draws a single 48dp tile for one layout type, and reports that type to onClick when tapped.
 */
@Composable
private fun LayoutWindowOption(
    layoutWindowType: LayoutWindowType,
    selected: Boolean,
    onClick: (LayoutWindowType) -> Unit
) {
    // The shape is shared by clip and border, so the background, the border and the click ripple
    // all follow the same 8dp corners.
    val shape = RoundedCornerShape(8.dp)
    // Both highlight colours are translucent onSurface, so they follow the current theme's light
    // or dark scheme.
    val selectedBackground = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    val selectedBorder = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.26f)
    // Modifier order matters here: clip comes before background and clickable, which keeps the
    // fill and the ripple inside the rounded shape. An unselected tile gets a 0dp transparent
    // border, so its size matches a selected tile.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(shape)
            .background(if (selected) selectedBackground else Color.Transparent)
            .border(
                width = if (selected) 1.dp else 0.dp,
                color = if (selected) selectedBorder else Color.Transparent,
                shape = shape
            )
            .clickable { onClick(layoutWindowType) },
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(layoutWindowType.resource),
            contentDescription = "${layoutWindowType.paneNum}窗口布局",
            modifier = Modifier.size(30.dp)
        )
    }
}
