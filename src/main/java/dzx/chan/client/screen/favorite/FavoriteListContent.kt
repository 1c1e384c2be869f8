/*
 * Renders one favorite row as a composable that takes an open-context-menu callback. It reads the
 * search state and two float states, builds remembered lambdas that write back into them, and
 * passes everything through applyItemModifier to get the row modifier. textState holds the label
 * of the open row, or null when none is open. Clicks clear that label and may toggle the security.
 * On tablets the item content is wrapped in TabletFavoriteSwipeRow with select, deselect and pin
 * callbacks; otherwise it is drawn directly with the modifier.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import dzx.chan.client.api.data.FavoriteItem
import dzx.chan.client.model.Security
import dzx.chan.client.screen.favorites.FavoriteListCmpState

class FavoriteListContent(
    private val label: String,
    private val items: List<FavoriteItem>,
    private val textState: MutableState<String?>,
    private val onToggle: (Security) -> Unit,
    private val security: Security,
    private val onRangeChange: (Int, Int) -> Unit,
    private val onDismiss: () -> Unit,
    private val isTablet: Boolean,
    private val item: FavoriteItem,
    private val state: FavoriteListCmpState,
    private val onPinToggle: (Security) -> Unit,
    private val onPinChange: (Security, Boolean) -> Unit,
    private val pinnedState: MutableState<String?>,
    private val searchState: MutableState<String?>,
    private val firstFloatState: MutableState<Float>,
    private val secondFloatState: MutableState<Float>,
    private val otherSecurity: Security?
) : @Composable ((Offset) -> Unit) -> Unit {
    @Composable
    fun Content(openContextMenu: (Offset) -> Unit) {
        val baseModifier = Modifier
        // Reading these state values during composition subscribes Content to them, so any change
        // recomposes the row and hands fresh values to applyItemModifier.
        val searchValue = searchState.value
        val firstFloatValue = firstFloatState.value
        val secondFloatValue = secondFloatState.value
        // A non-null value also clears textState, so starting a search closes any open row;
        // passing null only clears searchState and leaves textState as it is.
        val requestEdit: (String?) -> Unit = remember(textState) {
            { value: String? ->
                if (value != null) {
                    textState.value = null
                }
                searchState.value = value
            }
        }
        // With no remember keys, the lambda built in the first composition is reused and keeps
        // writing to the state object captured at that time.
        val requestFlow: (Float) -> Unit = remember { { value: Float -> firstFloatState.value = value } }
        val requestAction: (Float) -> Unit = remember { { value: Float -> secondFloatState.value = value } }
        // Closes any open row; toggles the security only when this row was not the open one
        val onClick: () -> Unit = remember(textState, label, onToggle, security) {
            {
                val isSelected = textState.value == label
                textState.value = null
                if (!isSelected) {
                    onToggle(security)
                }
            }
        }
        val modifier = applyItemModifier(
            base = baseModifier,
            label = label,
            items = items,
            searchValue = searchValue,
            firstFloatValue = firstFloatValue,
            secondFloatValue = secondFloatValue,
            requestEdit = requestEdit,
            requestFlow = requestFlow,
            requestAction = requestAction,
            onClick = onClick,
            openContextMenu = openContextMenu,
            onRangeChange = onRangeChange,
            onDismiss = onDismiss
        )
        // The curve and price-change version are looked up by the security's subscribeQuoteTopic;
        // a missing version falls back to 0L, and highlighting comes from isSame against
        // otherSecurity, which may be null.
        val content: @Composable (Modifier) -> Unit = { contentModifier ->
            val timeShareCurve = state.timeShareCurves[security.subscribeQuoteTopic]
            val highlighted = security.isSame(otherSecurity)
            val priceChangeVersion = state.realtimePriceChangeVersions[security.subscribeQuoteTopic]
            FavoriteItemCmp(
                item = item,
                curvePoints = timeShareCurve,
                isTabletLayout = isTablet,
                quotePriceChangeVersion = priceChangeVersion ?: 0L,
                modifier = contentModifier,
                highlighted = highlighted,
            )
        }
        // Example: with textState "A", the row labelled "A" is selected, and its secondaryClick
        // resets textState to null; the row labelled "B" leaves it unchanged.
        if (isTablet) {
            val isSelected = textState.value == label
            // Pinning is offered only while the list is not loading and no search value is set.
            val enablePin = !state.isLoading && searchState.value == null
            val primaryClick: () -> Unit = remember(textState, label) { { textState.value = label } }
            val secondaryClick: () -> Unit = remember(textState, label) {
                {
                    if (textState.value == label) {
                        textState.value = null
                    }
                }
            }
            // Records this row's label in pinnedState; it does not touch textState.
            val filterPinned: () -> Unit = remember(pinnedState, label) { { pinnedState.value = label } }
            TabletFavoriteSwipeRow(
                item = item,
                items = items,
                isSelected = isSelected,
                enablePin = enablePin,
                primaryClick = primaryClick,
                secondaryClick = secondaryClick,
                onPinToggle = onPinToggle,
                onPinChange = onPinChange,
                onRangeChange = onRangeChange,
                onDismiss = onDismiss,
                filterPinned = filterPinned,
                modifier = modifier,
                content = content
            )
        } else {
            // Without the swipe row, the item modifier built above goes straight to the item
            // content.
            content(modifier)
        }
    }

    /**
     * Forwards to Content so an instance can be passed wherever a composable taking an (Offset) ->
     * Unit callback is expected.
     */
    @Composable
    override fun invoke(p1: (Offset) -> Unit) {
        Content(p1)
    }
}
