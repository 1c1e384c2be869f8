/*
 * Tests the favorites-list helpers as plain functions: filterItems for the group chips,
 * buildMembershipChanges for batch group edits, ToggleGroupAction for the tri-state group checkbox
 * and moveWithinPinned for reordering. Groups list their members by keys of the form type.code,
 * which the items here match.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.state.ToggleableState
import dzx.chan.client.api.data.FavoriteGroup
import dzx.chan.client.api.data.FavoriteItem
import dzx.chan.client.enum.SecurityExchange
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.Security
import dzx.chan.client.screen.favorites.buildMembershipChanges
import dzx.chan.client.screen.favorites.filterItems
import dzx.chan.client.screen.favorites.moveWithinPinned
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

/** The favorites list's group filter, batch group adjustment, tri-state group toggle and reorder rules. */
class FavoriteGroupsTest {
    private fun item(code: String, pinned: Boolean = false) =
        FavoriteItem(true, Security(code = "$code.SH", symbol = code, name = code, type = SecurityType.STK, exchange = SecurityExchange.SSE), pinned)
    private val a = item("600000")
    private val b = item("600001")
    private val c = item("600002")
    /**
     * g1 holds only 600000, g2 holds 600000 and 600001, and 600002 is in no group.
     */
    private val groups = listOf(FavoriteGroup("g1", "银行", setOf("STK.600000.SH")), FavoriteGroup("g2", "券商", setOf("STK.600000.SH", "STK.600001.SH")))

    @Test
    fun `the chips keep all, the ungrouped or one group's members`() {
        val items = listOf(a, b, c)
        assertEquals(items, filterItems(items, groups, "all", null, null))
        // Only c belongs to no group.
        assertEquals(listOf(c), filterItems(items, groups, "ungrouped", null, null))
        assertEquals(listOf(a, b), filterItems(items, groups, "g2", null, null))
    }

    @Test
    fun `a batch adjustment adds to groups chosen on, takes out of groups chosen off and leaves the others`() {
        val keys = setOf("STK.600000.SH", "STK.600001.SH")
        // g3 has no selection entry and so yields no change; g1 on and g2 off give one change
        // each.
        val changes = buildMembershipChanges(groups + FavoriteGroup("g3", "空"), keys, mapOf("g1" to true, "g2" to false))

        assertEquals(listOf("g1", "g2"), changes.map { it.group.id })
        // g1 gains 600001 and holds both keys; g2 loses both and is left empty.
        assertEquals(keys, changes[0].applyChange().members)
        assertEquals(emptySet(), changes[1].applyChange().members)
        // g2 already holds both keys, so switching it on changes nothing and the result is empty.
        assertEquals(emptyList(), buildMembershipChanges(groups, keys, mapOf("g2" to true)))
    }

    @Test
    fun `a group toggle cycles on, off, then back to the computed state when that is partial`() {
        val group = groups[1]
        val selection = mutableStateOf(emptyMap<String, Boolean>())
        val partial = ToggleableState.Indeterminate

        // The arguments are the shown state, the computed state, the group and the selection; from
        // partial, a click selects the group.
        ToggleGroupAction(partial, partial, group, selection)()
        assertEquals(mapOf("g2" to true), selection.value)
        ToggleGroupAction(ToggleableState.On, partial, group, selection)()
        assertEquals(mapOf("g2" to false), selection.value)
        // Off with a partial computed state removes the entry, so the toggle shows the computed
        // state again.
        ToggleGroupAction(ToggleableState.Off, partial, group, selection)()
        assertEquals(emptyMap(), selection.value)

        // When the computed state is plain off, a click from off turns the group on instead.
        ToggleGroupAction(ToggleableState.Off, ToggleableState.Off, group, selection)()
        assertEquals(mapOf("g2" to true), selection.value)
    }

    @Test
    fun `a reorder stays within the pinned or the unpinned part`() {
        val pinned = item("600009", pinned = true)
        val items = listOf(pinned, a, b, c)

        // Moving index 3 (c) to index 1 stays among the unpinned rows.
        assertEquals(listOf(pinned, c, a, b), moveWithinPinned(items, 3, 1))
        // Index 0 is pinned, so the move is refused and the very same list instance comes back.
        assertSame(items, moveWithinPinned(items, 2, 0))
    }
}
