/*
 * Wraps scrollable content with two round floating buttons that jump to its start or end, each
 * shown only while scrolling that way is still possible. One variant owns a vertically scrolling
 * Column driven by a ScrollState. The other wraps caller-supplied lazy list content and reads a
 * LazyListState that the caller must also hand to that list. In both, derivedStateOf turns the
 * scroll position into two booleans, those booleans drive AnimatedVisibility on the buttons, and a
 * click launches an animated scroll in a coroutine scope tied to the composable. The lazy variant
 * can lay the buttons over the content or in a 42 dp strip beneath it.
 */
package dzx.chan.client.cmn.cmp

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ScrollEdgeNavigationColumn(
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    topContentDescription: String = "滚动到顶部",
    bottomContentDescription: String = "滚动到底部",
    content: @Composable ColumnScope.() -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    // Keyed on scrollState so that a new state object rebuilds the derived values; derivedStateOf
    // makes readers recompose only when the boolean flips, not on every pixel scrolled.
    val canScrollDown = remember(scrollState) { derivedStateOf { canScrollForward(scrollState) } }
    val canScrollUp = remember(scrollState) { derivedStateOf { canScrollBackward(scrollState) } }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // verticalScroll comes before padding, so contentPadding is inside the scrolled area and
        // moves with the content instead of staying fixed around the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }

        // The buttons are emitted after the Column, so they draw above it in the Box: the up
        // button goes top-end and the down button goes bottom-end, each inset 12 dp.
        ScrollEdgeNavigationButton(
            visible = isTopButtonVisible(canScrollUp),
            alignment = Alignment.TopEnd,
            imageVector = Icons.Outlined.KeyboardArrowUp,
            contentDescription = topContentDescription,
            modifier = Modifier.padding(top = 12.dp, end = 12.dp)
        ) {
            scrollToTop(coroutineScope, scrollState)
        }
        ScrollEdgeNavigationButton(
            visible = isBottomButtonVisible(canScrollDown),
            alignment = Alignment.BottomEnd,
            imageVector = Icons.Outlined.KeyboardArrowDown,
            contentDescription = bottomContentDescription,
            modifier = Modifier.padding(end = 12.dp, bottom = 12.dp)
        ) {
            scrollToBottom(coroutineScope, scrollState)
        }
    }
}

/**
 * This composable does not create the list itself, so listState must be the same object passed to
 * the lazy list inside content; otherwise visibility and clicks act on a state that no list uses.
 */
@Composable
fun LazyListEdgeNavigationBox(
    modifier: Modifier = Modifier,
    listState: LazyListState,
    topContentDescription: String = "滚动到顶部",
    bottomContentDescription: String = "滚动到底部",
    buttonsBelow: Boolean = false,
    content: @Composable BoxScope.() -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val canScrollUp = remember(listState) { derivedStateOf { canLazyScrollBackward(listState) } }
    val canScrollDown = remember(listState) { derivedStateOf { canLazyScrollForward(listState) } }
    // When true, the content and a button strip are stacked in a Column; when false, the buttons
    // overlay the content inside one Box.
    if (buttonsBelow) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box {
                content()
            }
            // The strip is composed only while at least one button would show, so a list that fits
            // on screen takes no extra 42 dp; the strip itself appears and vanishes without
            // animation, though the buttons inside it animate.
            if (isLazyTopButtonVisible(canScrollUp) || isLazyBottomButtonVisible(canScrollDown)) {
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)) {
                    // `this` is the strip's BoxScope, passed so the helper can align the buttons
                    // within the strip rather than over the content.
                    lazyListBoxContent(
                        buttonsBelow,
                        topContentDescription,
                        coroutineScope,
                        listState,
                        bottomContentDescription,
                        canScrollUp,
                        canScrollDown,
                        this
                    )
                }
            }
        }
    } else {
        Box(modifier = modifier) {
            content()
            lazyListBoxContent(
                buttonsBelow,
                topContentDescription,
                coroutineScope,
                listState,
                bottomContentDescription,
                canScrollUp,
                canScrollDown,
                this
            )
        }
    }
}

/**
 * The BoxScope receiver supplies align(), and the alignment is set on the AnimatedVisibility
 * wrapper so the button keeps its place while it fades in or out.
 */
@Composable
private fun BoxScope.ScrollEdgeNavigationButton(
    visible: Boolean,
    alignment: Alignment,
    imageVector: ImageVector,
    contentDescription: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.align(alignment)
    ) {
        scrollEdgeButtonContent(onClick, imageVector, contentDescription)
    }
}

/**
 * Shared by both layouts of the lazy variant. In strip mode, both buttons are centred vertically
 * at the end, and the up button gets 48 dp end padding (the 42 dp down button plus a 6 dp gap) so
 * it sits just left of it. In overlay mode, it uses the same corners and 12 dp insets as the
 * column variant.
 */
@Composable
private fun lazyListBoxContent(
    buttonsBelow: Boolean,
    topContentDescription: String,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    bottomContentDescription: String,
    canScrollUp: State<Boolean>,
    canScrollDown: State<Boolean>,
    boxScope: BoxScope
) {
    boxScope.ScrollEdgeNavigationButton(
        visible = isLazyTopButtonVisible(canScrollUp),
        alignment = if (buttonsBelow) Alignment.CenterEnd else Alignment.TopEnd,
        imageVector = Icons.Outlined.KeyboardArrowUp,
        contentDescription = topContentDescription,
        modifier = if (buttonsBelow) Modifier.padding(end = 48.dp) else Modifier.padding(
            top = 12.dp,
            end = 12.dp
        )
    ) {
        scrollLazyToTop(coroutineScope, listState)
    }
    boxScope.ScrollEdgeNavigationButton(
        visible = isLazyBottomButtonVisible(canScrollDown),
        alignment = if (buttonsBelow) Alignment.CenterEnd else Alignment.BottomEnd,
        imageVector = Icons.Outlined.KeyboardArrowDown,
        contentDescription = bottomContentDescription,
        modifier = if (buttonsBelow) Modifier else Modifier.padding(end = 12.dp, bottom = 12.dp)
    ) {
        scrollLazyToBottom(coroutineScope, listState)
    }
}

/**
 * The AnimatedVisibilityScope receiver limits calls to inside a visibility wrapper; the body does
 * not use it.
 */
@Composable
private fun AnimatedVisibilityScope.scrollEdgeButtonContent(
    onClick: () -> Unit,
    imageVector: ImageVector,
    contentDescription: String
) {
    // A 42 dp circle with a translucent surfaceVariant fill, a faint one-dp outline and no shadow;
    // Surface with onClick makes the whole circle the touch target.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(42.dp),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.78f),
        shadowElevation = 0.dp,
        border = BorderStroke(
            width = 1.dp,
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.32f)
        )
    ) {
        scrollEdgeButtonIcon(imageVector, contentDescription)
    }
}

@Composable
private fun scrollEdgeButtonIcon(
    imageVector: ImageVector,
    contentDescription: String
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * These four read State.value, so the composable that calls them subscribes to the derived state
 * and recomposes when it changes.
 */
private fun isBottomButtonVisible(canScrollDown: State<Boolean>) = canScrollDown.value

private fun isTopButtonVisible(canScrollUp: State<Boolean>) = canScrollUp.value

private fun isLazyTopButtonVisible(canScrollUp: State<Boolean>) = canScrollUp.value

private fun isLazyBottomButtonVisible(canScrollDown: State<Boolean>) = canScrollDown.value

// maxValue stays Int.MAX_VALUE until the content has been measured
private fun canScrollForward(scrollState: ScrollState): Boolean =
    scrollState.maxValue != Int.MAX_VALUE && scrollState.maxValue > 0 && scrollState.value < scrollState.maxValue

/**
 * Any offset above zero means the content has moved off its start.
 */
private fun canScrollBackward(scrollState: ScrollState): Boolean = scrollState.value > 0

private fun scrollToTop(coroutineScope: CoroutineScope, scrollState: ScrollState) {
    coroutineScope.launch {
        scrollState.animateScrollTo(0)
    }
}

private fun scrollToBottom(coroutineScope: CoroutineScope, scrollState: ScrollState) {
    coroutineScope.launch {
        // maxValue is read when the coroutine starts, so the target is the scroll extent as
        // measured at that moment.
        scrollState.animateScrollTo(scrollState.maxValue)
    }
}

private fun canLazyScrollBackward(listState: LazyListState): Boolean = listState.canScrollBackward

private fun canLazyScrollForward(listState: LazyListState): Boolean = listState.canScrollForward

/**
 * Each click launches a separate coroutine; a newer animated scroll on the same state takes over
 * from one still running.
 */
private fun scrollLazyToTop(coroutineScope: CoroutineScope, listState: LazyListState) {
    coroutineScope.launch {
        listState.animateScrollToItem(0)
    }
}

private fun scrollLazyToBottom(coroutineScope: CoroutineScope, listState: LazyListState) {
    coroutineScope.launch {
        // totalItemsCount counts every item, not just the visible ones: with 10 items the target
        // is index 9, and an empty list gives -1, so nothing scrolls.
        val lastIndex = listState.layoutInfo.totalItemsCount - 1
        if (lastIndex >= 0) {
            listState.animateScrollToItem(lastIndex)
        }
    }
}
