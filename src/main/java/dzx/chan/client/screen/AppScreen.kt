/*
 * Defines three navigation destinations as Voyager screens. Each one carries a title, a unique
 * key, an icon and a selected icon. Its Content shows the matching screen composable.
 */
package dzx.chan.client.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.QueryStats
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import app.chan.client.monitor.MonitorScreen
import dzx.chan.client.screen.favorite.FavoriteScreen
import quant.chan.client.screen.backtest.BacktestScreen
import cafe.adriel.voyager.core.screen.Screen

sealed class AppScreen(
    val title: String,
    val uniqueScreenKey: String,
    override val key: String = uniqueScreenKey,
) : Screen {
    abstract val icon: ImageVector
    abstract val selectedIcon: ImageVector

    object Monitor : AppScreen(
        title = "盯盘",
        uniqueScreenKey = "monitor"
    ) {
        override val icon: ImageVector
            get() = Icons.Outlined.Dashboard
        /**
         * Monitor returns the same icon for both states, so selection does not change how it
         * looks.
         */
        override val selectedIcon: ImageVector
            get() = Icons.Outlined.Dashboard

        @Composable
        override fun Content() {
            MonitorScreen()
        }
    }

    object Favorite : AppScreen(
        title = "自选",
        uniqueScreenKey = "favorite"
    ) {
        override val icon: ImageVector
            get() = Icons.Outlined.FavoriteBorder
        /**
         * Favorite switches from an outlined border to a filled heart when selected.
         */
        override val selectedIcon: ImageVector
            get() = Icons.Filled.Favorite

        @Composable
        override fun Content() {
            FavoriteScreen()
        }
    }

    object Backtest : AppScreen(
        title = "回测",
        uniqueScreenKey = " backtest"
    ) {
        override val icon: ImageVector
            get() = Icons.Outlined.QueryStats
        override val selectedIcon: ImageVector
            get() = Icons.Filled.QueryStats

        @Composable
        override fun Content() {
            BacktestScreen()
        }
    }

}
