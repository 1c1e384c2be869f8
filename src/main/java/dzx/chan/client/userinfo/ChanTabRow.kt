/*
 * Draws a horizontal row of text tabs, each with an underline bar beneath it. The caller owns the
 * selection: it passes selectedTabIndex in and receives taps through onSelectedTabIndexChange, so
 * the row keeps no state of its own. Each tab is a column of title, spacer and bar. Only the
 * selected tab gets bold text, selectedContentColor and a coloured bar.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.constant.ColorConstant

/**
 * If selectedTabIndex falls outside 0 until tabs.size, for example -1, no tab is drawn as
 * selected, and an empty list draws an empty row.
 */
@Composable
fun ChanTabRow(
    tabs: List<String>,
    selectedTabIndex: Int,
    onSelectedTabIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    tabSpacing: Dp = 16.dp,
    indicatorWidth: Dp = 64.dp,
    indicatorHeight: Dp = 2.dp,
    indicatorTopPadding: Dp = 8.dp,
    selectedContentColor: Color = MaterialTheme.colorScheme.onSurface,
    unselectedContentColor: Color = MaterialTheme.colorScheme.onSurface,
    indicatorColor: Color = ColorConstant.SelectedColor,
    textStyle: TextStyle = MaterialTheme.typography.headlineMedium
) {
    // Bottom alignment puts every bar on one line even when titles differ in height, because each
    // column is title plus spacer plus bar and the columns line up at their bottom edges.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(tabSpacing),
        verticalAlignment = Alignment.Bottom
    ) {
        tabs.forEachIndexed { index, title ->
            val selected = index == selectedTabIndex
            Column(
                modifier = Modifier.clickable {
                    // The tapped index is reported even when it is already selected, so the caller
                    // decides whether that changes anything.
                    onSelectedTabIndexChange(index)
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Each title is cut to one line with an ellipsis, so a long title cannot grow the
                // column downward and push its bar out of line.
                MobileCompatibleText(
                    text = title,
                    color = if (selected) {
                        selectedContentColor
                    } else {
                        unselectedContentColor
                    },
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    style = textStyle,
                    maxLines = 1
                )
                // All tabs use the same gap, so changing indicatorTopPadding moves every bar by
                // the same amount.
                Spacer(
                    modifier = Modifier.height(indicatorTopPadding)
                )
                // Underline indicator, only coloured for the selected tab
                Box(
                    modifier = Modifier
                        .width(indicatorWidth)
                        .height(indicatorHeight)
                        .background(
                            color = if (selected) {
                                indicatorColor
                            } else {
                                // Unselected tabs still lay out a full-size transparent bar, so
                                // selecting a tab never changes the row height or shifts the other
                                // tabs.
                                Color.Transparent
                            }
                        )
                )
            }
        }
    }
}
