/*
 * Drags rows of FavoriteItemsContent in a LazyColumn and checks that a move stays on its side of
 * the pinned boundary and that the order is saved once per drag. The list state holds one pinned
 * item and three unpinned ones; the move callback applies moveWithinPinned to it, and the save
 * callback counts its calls.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runComposeUiTest
import dzx.chan.client.api.data.FavoriteItem
import dzx.chan.client.enum.SecurityExchange
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.Security
import dzx.chan.client.screen.favorites.FavoriteListCmpState
import dzx.chan.client.screen.favorites.moveWithinPinned
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class FavoriteDragTest {
    /**
     * Every item is a favorite (first flag true), and its name is N plus the code, which the drag
     * finds by text.
     */
    private fun item(code: String, pinned: Boolean = false) =
        FavoriteItem(true, Security(code = "$code.SH", symbol = code, name = "N$code", type = SecurityType.STK, exchange = SecurityExchange.SSE), pinned)

    @Test
    fun `dragging a row moves it within its part of the list and saves the order once on release`() = runComposeUiTest {
        val list = mutableStateOf(listOf(item("600009", pinned = true), item("600000"), item("600001"), item("600002")))
        var saves = 0
        // Three separate nullable key states, passed at their positions in the call.
        val keys = List(3) { mutableStateOf<String?>(null) }
        // Drag offset and row height states shared with the content; the gestures step by height /
        // 10.
        val offset = mutableStateOf(0f)
        val height = mutableStateOf(0f)
        setContent {
            val items = list.value
            val rows = FavoriteItemsContent(
                items, null, { _, _ -> }, emptyList(), { saves++ }, { from, to -> list.value = moveWithinPinned(list.value, from, to) },
                {}, {}, {}, FavoriteListCmpState(favoriteItemList = items), keys[0], false, keys[1], keys[2], offset, height, null,
            )
            // Keyed by code, so rows keep their identity as the list reorders.
            LazyColumn { items(items.size, key = { items[it].security.code }) { rows.ItemContent(this, it) } }
        }
        onNodeWithText("N600000").performTouchInput {
            down(center)
            // 25 steps of a tenth of a row is 2.5 rows down: 600000 goes from index 1 past 600001
            // and 600002 to the end.
            repeat(25) { moveBy(Offset(0f, height.value / 10)) }
            up()
        }
        waitForIdle()
        assertEquals(listOf("600009", "600001", "600002", "600000"), list.value.map { it.security.symbol })
        // Several moves happen during the drag, but the save runs once, on release.
        assertEquals(1, saves)
        onNodeWithText("N600002").performTouchInput {
            down(center)
            // 50 steps up is 5 rows, more than the list holds, yet 600002 stops at index 1, below
            // the pinned 600009.
            repeat(50) { moveBy(Offset(0f, -height.value / 10)) }
            up()
        }
        waitForIdle()
        assertEquals(listOf("600009", "600002", "600001", "600000"), list.value.map { it.security.symbol })
    }
}
