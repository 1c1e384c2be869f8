/*
 * Provides four icon-only composable slots, each wrapped in a lambda created once when the object
 * initializes, so callers get one stable instance per slot. None has a RowScope receiver, so they
 * fit plain () -> Unit slots such as icon-button content. Each icon's content description is its
 * only accessible label, and the size and tint vary from slot to slot.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.ClearAll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object FavoriteScreenSingletons {
    val lambda: @Composable() (() -> Unit) = { addStockContent() }
    val lambda_closeSidebarLambda: @Composable() (() -> Unit) = { closeSidebarContent() }
    val lambda_clearRangeLambda: @Composable() (() -> Unit) = { clearRangeContent() }
    val lambda_configLambda: @Composable() (() -> Unit) = { configContent() }

    @Composable
    private fun addStockContent() {
        Icon(
            modifier = Modifier.size(20.dp),
            imageVector = Icons.Outlined.Add,
            contentDescription = "添加股票",
        )
    }

    @Composable
    private fun closeSidebarContent() {
        // No modifier is passed here, so the icon's size comes from Icon's own defaults rather
        // than a fixed dp value.
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "关闭自选侧栏",
        )
    }

    @Composable
    private fun clearRangeContent() {
        // The gray tint overrides the default content color that the add and close icons inherit.
        Icon(
            modifier = Modifier.size(26.dp),
            imageVector = Icons.Outlined.ClearAll,
            contentDescription = "清除区间",
            tint = Color.Gray,
        )
    }

    @Composable
    private fun configContent() {
        // Only the width is constrained to 28dp, and the height is not set here.
        Icon(
            modifier = Modifier.width(28.dp).width(28.dp),
            imageVector = Icons.Outlined.Tune,
            contentDescription = "配置",
            tint = Color.Gray,
        )
    }
}
