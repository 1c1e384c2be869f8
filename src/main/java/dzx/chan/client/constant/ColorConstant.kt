/*
 * Supplies the colors and text styles used by composables. Most values are read from MaterialTheme
 * during composition, so they follow the current color scheme. navSelectedColor and SelectedColor
 * are fixed colors that ignore the scheme. The selection-aware helpers switch between
 * SelectedColor and the scheme's onSurface or onSurfaceVariant colors.
 */
package dzx.chan.client.constant

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

object ColorConstant {
    @Composable
    fun getWindowTitleBarBackgroundColor(): Color {
        return MaterialTheme.colorScheme.surfaceContainer
    }

    /**
     * As a composable getter, this is read again on each access, so it tracks theme changes
     * instead of caching one value.
     */
    val navBackgroundColor: Color @Composable get() {
        return MaterialTheme.colorScheme.surfaceContainerHighest
    }

    val navSelectedColor: Color @Composable get() {
        // This is a fixed color, unlike SelectedColor's shade, and it ignores the color scheme.
        return Color(0xFFE37F35)
    }

    @Composable
    fun getTextColor(selected: Boolean): Color {
        return if (selected) SelectedColor else MaterialTheme.colorScheme.onSurface
    }
    
    val normalTextStyle: TextStyle @Composable get() {
        return MaterialTheme.typography.labelLarge.copy(
            color = MaterialTheme.colorScheme.onSurface
        )
    }
    
    @Composable
    fun getSecondaryTextColor(): Color {
        return MaterialTheme.colorScheme.onSurfaceVariant
    }

    @Composable
    fun getFavoritePinColor(selected: Boolean = false): Color {
        // The pin takes a selected or secondary base color, then 0.65 alpha mutes it in both
        // states.
        val baseColor = if (selected) MaterialTheme.colorScheme.onSecondaryContainer else getSecondaryTextColor()
        return baseColor.copy(alpha = 0.65f)
    }

    @Composable
    fun getTextStyle(selected: Boolean): TextStyle {
        // A selected item gets SelectedColor in bold, while an unselected one gets the secondary
        // color at normal weight.
        return MaterialTheme.typography.labelLarge.copy(
            color = if (selected) SelectedColor else getSecondaryTextColor(),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }

    /**
     * A plain val, not composable, so it can be read outside composition and does not follow the
     * theme.
     */
    val SelectedColor = Color(0xFFD97029)
}
