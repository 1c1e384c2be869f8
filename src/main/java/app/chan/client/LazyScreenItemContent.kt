/*
 * Renders one lazy-list item per screen: the index picks the screen, which is highlighted when its
 * key matches the selected state's key.
 */
package app.chan.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dzx.chan.client.screen.AppScreen
import dzx.chan.client.screen.navItem

class LazyScreenItemContent(
    private val screens: List<AppScreen>,
    private val selected: MutableState<AppScreen>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val screen = screens[index]
        // Keyed on screen so each item keeps one click action across recompositions, and clicking
        // writes that screen into selected.
        val onClick = remember(screen) { SetScreenAction(screen, selected) }
        navItem(screen, selected.value.key == screen.key, onClick)
    }
}
