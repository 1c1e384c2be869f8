/*
 * Draws two dropdown menus side by side: one lists PrimaryChartIndicatorType entries and the other
 * lists SecondaryChartIndicatorType entries, with each entry shown as a checkbox row. The caller
 * holds which menu is open as a single nullable ButtonRole, so at most one menu can be open, and
 * every open or close goes through onExpandedChange. Items read their checked state from the two
 * config objects and only report clicks through the toggle callbacks; nothing here changes a
 * config. In time-share mode the primary menu offers only PEN_PIVOT.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.theme.AdaptivePopupMenuStyle
import dzx.chan.client.chart.enum.PrimaryChartIndicatorType
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import dzx.chan.client.constant.ColorConstant
import dzx.chan.client.cmn.cmp.ScrollEdgeNavigationColumn
import dzx.chan.client.window.AdaptiveWindowLocals

/**
 * A null expandedMenu means both menus are closed. The primary anchor can be disabled through
 * primaryEnabled, while the secondary anchor is always enabled.
 */
@Composable
fun favoriteIndicatorMenus(
    primaryChartConfig: PrimaryChartConfig,
    secondaryChartConfig: SecondaryChartConfig,
    primaryEnabled: Boolean,
    vipFeatureEnabled: Boolean,
    expandedMenu: ButtonRole?,
    onExpandedChange: (ButtonRole?) -> Unit,
    onPrimaryToggle: (PrimaryChartIndicatorType) -> Unit,
    onSecondaryToggle: (SecondaryChartIndicatorType) -> Unit,
    onVipFeatureBlocked: () -> Unit,
    timeShare: Boolean = false,
) {
    // This filter must stay identical to the one in favoriteIndicatorMenuItems, because itemCount
    // sizes the scrollable menu height. For example, with timeShare true the count is 1 if
    // PEN_PIVOT is switchVisible and 0 otherwise.
    val primaryMenuItems = PrimaryChartIndicatorType.entries.filter { type ->
        type.switchVisible && (!timeShare || type == PrimaryChartIndicatorType.PEN_PIVOT)
    }
    // This mirrors the secondary filter in favoriteIndicatorMenuItems for the same item-count
    // reason.
    val secondaryMenuItems = SecondaryChartIndicatorType.entries.filter { type ->
        type.switchVisible
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // The anchor's Boolean is mapped to a role: opening sends PRIMARY, which replaces any open
        // secondary menu, and closing sends null.
        indicatorMenuAnchor(
            title = "主图",
            itemCount = primaryMenuItems.size,
            enabled = primaryEnabled,
            expanded = expandedMenu == ButtonRole.PRIMARY,
            onExpandedChange = { expanded ->
                onExpandedChange(if (expanded) ButtonRole.PRIMARY else null)
            },
        ) {
            // The blocked callback is wrapped so that a click on a blocked item first clears the
            // expanded role, which closes the primary menu, and then reports the block.
            favoriteIndicatorMenuItems(
                menu = ButtonRole.PRIMARY,
                primaryChartConfig = primaryChartConfig,
                secondaryChartConfig = secondaryChartConfig,
                vipFeatureEnabled = vipFeatureEnabled,
                onPrimaryToggle = onPrimaryToggle,
                onSecondaryToggle = onSecondaryToggle,
                onVipFeatureBlocked = {
                    onExpandedChange(null)
                    onVipFeatureBlocked()
                },
                timeShare = timeShare,
            )
        }

        indicatorMenuAnchor(
            title = "副图",
            itemCount = secondaryMenuItems.size,
            enabled = true,
            expanded = expandedMenu == ButtonRole.SECONDARY,
            onExpandedChange = { expanded ->
                onExpandedChange(if (expanded) ButtonRole.SECONDARY else null)
            },
        ) {
            favoriteIndicatorMenuItems(
                menu = ButtonRole.SECONDARY,
                primaryChartConfig = primaryChartConfig,
                secondaryChartConfig = secondaryChartConfig,
                vipFeatureEnabled = vipFeatureEnabled,
                onPrimaryToggle = onPrimaryToggle,
                onSecondaryToggle = onSecondaryToggle,
                onVipFeatureBlocked = onVipFeatureBlocked,
                timeShare = timeShare,
            )
        }
    }
}

/**
 * Emits the rows of one menu into the caller's ColumnScope and keeps no state. Each title is the
 * type's desc with every ":" turned into " · ", so "A:B" becomes "A · B".
 */
@Composable
fun favoriteIndicatorMenuItems(
    menu: ButtonRole,
    primaryChartConfig: PrimaryChartConfig,
    secondaryChartConfig: SecondaryChartConfig,
    vipFeatureEnabled: Boolean,
    onPrimaryToggle: (PrimaryChartIndicatorType) -> Unit,
    onSecondaryToggle: (SecondaryChartIndicatorType) -> Unit,
    onVipFeatureBlocked: () -> Unit,
    timeShare: Boolean = false,
) {
    when (menu) {
        ButtonRole.PRIMARY -> {
            PrimaryChartIndicatorType.entries
                .filter { type -> type.switchVisible && (!timeShare || type == PrimaryChartIndicatorType.PEN_PIVOT) }
                .forEach { type ->
                    indicatorMenuItem(
                        title = type.desc.replace(":", " · "),
                        checked = primaryChartConfig.getVisible(type),
                        onClick = {
                            if (type.requiresVipFeature() && !vipFeatureEnabled) {
                                // The feature check runs before the toggle. A type that requires
                                // the VIP feature never reaches onPrimaryToggle while
                                // vipFeatureEnabled is false.
                                onVipFeatureBlocked()
                            } else {
                                onPrimaryToggle(type)
                            }
                        },
                    )
                }
        }
        // Secondary rows have no feature check, so every click goes straight to onSecondaryToggle.
        ButtonRole.SECONDARY -> {
            SecondaryChartIndicatorType.entries
                .filter { it.switchVisible }
                .forEach { type ->
                    indicatorMenuItem(
                        title = type.desc.replace(":", " · "),
                        checked = secondaryChartConfig.getVisible(type),
                        onClick = { onSecondaryToggle(type) },
                    )
                }
        }
    }
}

/**
 * A text button shows the title with an up or down arrow that follows the expanded state, and the
 * dropdown is anchored below it at the top-start of the Box.
 */
@Composable
private fun indicatorMenuAnchor(
    title: String,
    itemCount: Int,
    enabled: Boolean,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // This flag picks the layout at the content step: a fixed-height ScrollEdgeNavigationColumn
    // when true, or plain content when false.
    val scrollable = AdaptiveWindowLocals.LocalShortHeight.current
    val density = LocalDensity.current
    // The window container size in pixels is converted to dp so it can be compared with the dp
    // constants below.
    val screenHeight = with(density) { LocalWindowInfo.current.containerSize.height.toDp() }
    // Each row is 36.dp, matching indicatorMenuItem's height. For example, 12 items give 432dp,
    // which is capped to 352dp. A 400dp window then gives 320dp, and a 100dp window gives 20dp,
    // which is raised to the 36dp floor.
    val contentHeight = 36.dp * itemCount
    // Menu height is capped by its items, a fixed maximum and the free window height
    val maxMenuHeight = minOf(contentHeight, 352.dp, (screenHeight - 80.dp).coerceAtLeast(36.dp))

    Box(contentAlignment = Alignment.TopStart) {
        // The click sends the inverse of the current state, so the button both opens and closes
        // its menu.
        TextButton(
            onClick = { onExpandedChange(!expanded) },
            modifier = Modifier.height(32.dp),
            enabled = enabled,
            colors = ButtonDefaults.textButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
        ) {
            MobileCompatibleText(
                text = title,
                style = MaterialTheme.typography.labelLarge,
            )
            Icon(
                imageVector = if (expanded) Icons.Default.ArrowDropUp else Icons.Default.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }

        // The popup requires enabled as well, so a disabled anchor never shows its menu even if
        // the caller passes expanded. The 368dp heightIn is an outer cap that applies in both
        // layouts.
        DropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { onExpandedChange(false) },
            modifier = Modifier
                .width(248.dp)
                .heightIn(max = 368.dp)
                .onPreviewKeyEvent { event ->
                    if (event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
                        // Escape is caught in the preview pass on key-down and returns true to
                        // consume the event, so it closes the menu here.
                        onExpandedChange(false)
                        true
                    } else false
                },
            shape = AdaptivePopupMenuStyle.shape,
            containerColor = AdaptivePopupMenuStyle.containerColor,
            tonalElevation = AdaptivePopupMenuStyle.tonalElevation,
            shadowElevation = AdaptivePopupMenuStyle.shadowElevation,
            border = AdaptivePopupMenuStyle.border,
        ) {
            // maxMenuHeight is applied only on this branch; otherwise the rows size the menu, up
            // to the 368dp cap.
            if (scrollable) {
                ScrollEdgeNavigationColumn(
                    modifier = Modifier
                        .width(248.dp)
                        .height(maxMenuHeight),
                    topContentDescription = "${title}滚动到顶部",
                    bottomContentDescription = "${title}滚动到底部",
                    content = content,
                )
            } else {
                content()
            }
        }
    }
}

@Composable
private fun indicatorMenuItem(
    title: String,
    checked: Boolean,
    onClick: () -> Unit,
) {
    // The 36.dp height here must match the per-item constant used for contentHeight, or the
    // scrollable height will not fit the rows exactly.
    DropdownMenuItem(
        text = {
            MobileCompatibleText(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
            )
        },
        onClick = onClick,
        modifier = Modifier
            .height(36.dp)
            .semantics(mergeDescendants = false) {
                // The row is exposed to accessibility as a checkbox with an on or off state. The
                // Checkbox's onCheckedChange is null, so the box itself is not clickable and the
                // row's onClick handles every click.
                role = Role.Checkbox
                toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
            },
        leadingIcon = {
            Checkbox(
                checked = checked,
                onCheckedChange = null,
                colors = CheckboxDefaults.colors(checkedColor = ColorConstant.navSelectedColor),
            )
        },
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
    )
}
