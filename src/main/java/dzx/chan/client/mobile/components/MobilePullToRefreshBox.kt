/*
 * Wraps content in a full-size Box that calls onRefresh on a pull gesture and draws the Material 3
 * indicator at top center; the caller owns isRefreshing.
 */
package dzx.chan.client.mobile.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun MobilePullToRefreshBox(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // One state is shared by the gesture modifier and the indicator.
    val pullToRefreshState = rememberPullToRefreshState()
    // Pulling is blocked while refreshing or disabled, and the callback checks this again, so
    // onRefresh never fires during a refresh.
    Box(
        modifier = modifier
            .fillMaxSize()
            .pullToRefresh(
                isRefreshing = isRefreshing,
                state = pullToRefreshState,
                enabled = enabled && !isRefreshing,
                onRefresh = {
                    if (enabled && !isRefreshing) onRefresh()
                },
            ),
    ) {
        // Drawn first so the indicator paints over the content.
        content()
        PullToRefreshDefaults.Indicator(
            state = pullToRefreshState,
            isRefreshing = isRefreshing,
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }
}
