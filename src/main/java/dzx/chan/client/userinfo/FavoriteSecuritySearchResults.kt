/*
 * Shows a popup of securities matching a search, with one row per result that can be clicked to
 * add it to favorites or, if it is already a favorite, labelled for viewing its quotes. The caller
 * owns the result list, the match count, the scroll state and the highlighted index; this code
 * only reads them and reports a pick through onSelect and a dismissal through onClose. Favorite
 * membership is checked with a (type, code) pair, the same two fields that make up each row's list
 * key. On short-height windows the close button gets bigger and the keyboard hint footer is
 * dropped.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.theme.AppPopupStyle

import dzx.chan.client.constant.ColorConstant
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.Security
import dzx.chan.client.window.AdaptiveWindowLocals

/**
 * The footer prints matchCount as given, so it can differ from securities.size. A highlightedIndex
 * outside the list, such as -1, highlights no row.
 */
@Composable
fun FavoriteSecuritySearchResults(
    securities: List<Security>,
    matchCount: Int,
    listState: LazyListState,
    highlightedIndex: Int,
    onSelect: (Security) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    favoriteKeys: Set<Pair<SecurityType, String>> = emptySet()
) {
    // shortHeight controls two things below: the close button size (44dp or 28dp) and whether the
    // hint footer is shown at all.
    val shortHeight = AdaptiveWindowLocals.LocalShortHeight.current
    val resultsBackground = MaterialTheme.colorScheme.surfaceContainerLow
    Surface(
        modifier = modifier,
        color = AppPopupStyle.containerColor,
        shape = AppPopupStyle.shape,
        border = AppPopupStyle.border,
        tonalElevation = AppPopupStyle.smallSpacing,
        shadowElevation = AppPopupStyle.largeSpacing
    ) {
        Column {
            Column(
                modifier = Modifier.padding(
                    start = 14.dp,
                    top = 10.dp,
                    end = 10.dp,
                    bottom = 10.dp
                )
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    MobileCompatibleText(
                        text = "搜索并添加股票",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f)
                    )
                    // The larger 44dp size gives a bigger touch target when the window is short.
                    IconButton(onClick = onClose, modifier = Modifier.size(if (shortHeight) 44.dp else 28.dp)) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "关闭股票搜索",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                MobileCompatibleText(
                    modifier = Modifier
                        .padding(top = 4.dp),
                    text = "输入代码、名称或拼音，选择股票即可加入自选。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // weight(1f, fill = false) lets the list shrink to fit a few results but never grow
            // past the space left over, so the header and footer stay visible when there are many
            // matches.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .fillMaxWidth()
                    .background(resultsBackground)
            ) {
                // The key joins the type name and code, so one code listed under two types still
                // gives two distinct rows. LazyColumn requires unique keys, so securities must not
                // contain two entries with the same type and code.
                itemsIndexed(
                    items = securities,
                    key = { _, security -> "${security.type.name}.${security.code}" }
                ) { index, security ->
                    val highlighted = index == highlightedIndex
                    FavoriteSecuritySearchResultRow(
                        security = security,
                        highlighted = highlighted,
                        resultsBackground = resultsBackground,
                        alreadyAdded = favoriteKeys.contains(security.type to security.code),
                        onSelect = { onSelect(security) }
                    )
                }
            }

            // The divider and hint row appear only in windows that are not short.
            if (!shortHeight) {
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    val hintColor =
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f)
                    MobileCompatibleText(
                        text = "找到${matchCount}条记录",
                        fontSize = 11.sp,
                        color = hintColor
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // The arrow and Enter hints appear only when there is a row to pick. The Esc
                    // hint below is always shown.
                    if (securities.isNotEmpty()) {
                        // getOrNull returns null for an index outside the list, and `== true`
                        // turns that null into false. For example, highlightedIndex 5 with 3
                        // results shows the "加入自选" (add to favorites) hint.
                        val highlightedAlreadyAdded = securities.getOrNull(highlightedIndex)
                            ?.let { favoriteKeys.contains(it.type to it.code) } == true
                        MobileCompatibleText(text = "↑ ↓ 选择", fontSize = 11.sp, color = hintColor)
                        MobileCompatibleText(
                            text = if (highlightedAlreadyAdded) "Enter 查看行情" else "Enter 加入自选",
                            fontSize = 11.sp,
                            color = hintColor
                        )
                    }
                    MobileCompatibleText(text = "Esc 关闭", fontSize = 11.sp, color = hintColor)
                }
            }
        }
    }
}

/**
 * Draws one result row. The highlight and the already-added state are passed in, and the row only
 * reports clicks through onSelect.
 */
@Composable
private fun FavoriteSecuritySearchResultRow(
    security: Security,
    highlighted: Boolean,
    resultsBackground: Color,
    alreadyAdded: Boolean,
    onSelect: () -> Unit
) {
    val accentColor = ColorConstant.navSelectedColor
    // The selected semantics flag tells accessibility services which row is highlighted. The click
    // label tells them whether the click adds the security or views its quotes.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { selected = highlighted }
            .clickable(
                onClick = onSelect,
                onClickLabel = if (alreadyAdded) "查看行情" else "加入自选"
            ),
        color = if (highlighted) {
            // The accent at 11% alpha is blended onto the list background, so the row paints one
            // combined color instead of a translucent one.
            accentColor.copy(alpha = 0.11f).compositeOver(resultsBackground)
        } else {
            resultsBackground
        }
    ) {
        // The 68dp minimum height keeps rows a consistent size even when their text is short.
        Row(
            modifier = Modifier
                .heightIn(min = 68.dp)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted text column takes all width left over after the action indicator. Long
            // names and codes are cut off with an ellipsis, and the indicator stays fixed at the
            // end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                MobileCompatibleText(
                    text = security.name,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The second line shows the code followed by the exchange's description.
                MobileCompatibleText(
                    text = "${security.code} · ${security.exchange.description}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // A muted color marks a security that is already a favorite. The accent color
                // marks one that can still be added.
                val actionColor = if (alreadyAdded) {
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f)
                } else {
                    accentColor
                }
                // No content description is set because the text next to the icon already says the
                // same thing.
                Icon(
                    if (alreadyAdded) Icons.Outlined.Check else Icons.Outlined.Add,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = actionColor
                )
                // softWrap = false keeps the label on one line, so the weighted text column gives
                // up width instead.
                MobileCompatibleText(
                    text = if (alreadyAdded) "已加入自选" else "加入自选",
                    color = actionColor,
                    fontSize = 12.sp,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}
