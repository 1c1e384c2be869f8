/*
 * Draws a clickable form choice whose colors and border depend on one of three states derived from
 * the selected and enabled flags. selectionStateOf reduces the two flags to that state.
 * MobileFormChoice reads the dark override and theme colors, picks a container color, content
 * color and optional border for the state, and wraps the content in a Surface.
 * MobileFormChoiceText adds a fixed height and a centered text whose weight follows the same
 * state.
 */
package app.chan.client.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chan.client.theme.LocalDarkOverride

/**
 * Disabled is checked first, so selected = true with enabled = false gives DISABLED, and a
 * disabled choice never shows the selected color or border.
 */
internal fun selectionStateOf(selected: Boolean, enabled: Boolean): SelectionState = when {
    !enabled -> SelectionState.DISABLED
    selected -> SelectionState.SELECTED
    else -> SelectionState.UNSELECTED
}

/**
 * 表单内的选择控件：用边框与容器色区分已选、未选与禁用状态。
 */
@Composable
fun MobileFormChoice(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(6.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    val state = selectionStateOf(selected, enabled)

    // The dark override sets both the default container color and whether unselected choices get a
    // faint border.
    val darkOverride = LocalDarkOverride.current.value
    val selectedColor = ThemeColor.color

    val defaultContainerColor = if (darkOverride) {
        // 暗色覆盖时使用半透明的 surfaceVariant。
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
    } else {
        // 否则在 surface 与 surfaceVariant 之间插值。
        lerp(
            MaterialTheme.colorScheme.surface,
            MaterialTheme.colorScheme.surfaceVariant,
            0.35f,
        )
    }

    // Selected and unselected share one container color, so the content color and border are the
    // only things that tell them apart.
    val containerColor = when (state) {
        SelectionState.SELECTED -> defaultContainerColor
        SelectionState.UNSELECTED -> defaultContainerColor
        SelectionState.DISABLED -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
    }
    val contentColor = when (state) {
        SelectionState.SELECTED -> selectedColor
        SelectionState.UNSELECTED -> MaterialTheme.colorScheme.onSurface
        SelectionState.DISABLED -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)
    }

    // Disabled choices never get a border, and with the dark override on, unselected ones have
    // none either.
    val border = when {
        state == SelectionState.SELECTED -> BorderStroke(1.dp, selectedColor)
        // 仅在非暗色覆盖时为未选项加淡边框。
        !darkOverride && state == SelectionState.UNSELECTED ->
            BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.14f))
        else -> null
    }

    // The semantics use the raw selected flag rather than the state, so a disabled but selected
    // choice still reports itself as selected. With enabled false, clickable ignores taps.
    Surface(
        modifier = modifier
            .semantics { this.selected = selected }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        border = border,
    ) {
        // The Box fills the Surface and centers its content, so the choice's size comes from the
        // modifier the caller passes in.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
            content = content,
        )
    }
}

@Composable
fun MobileFormChoiceText(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 40.dp,
    shape: Shape = RoundedCornerShape(6.dp),
    fontSize: TextUnit = 13.sp,
) {
    // The height is appended after the caller's modifier, so it comes later in the modifier chain.
    MobileFormChoice(
        selected = selected,
        onClick = onClick,
        modifier = modifier.height(height),
        enabled = enabled,
        shape = shape,
    ) {
        // SemiBold is used only when selected and enabled both hold, which matches the SELECTED
        // case of selectionStateOf.
        MobileCompatibleText(
            text = text,
            fontSize = fontSize,
            fontWeight = if (selected && enabled) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
