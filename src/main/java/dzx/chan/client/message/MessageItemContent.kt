/*
 * Draws one message-list row in Compose: a title with an optional unread dot, a shortened publish
 * time, and a kind and status label. Selection is matched by id against the shared state and
 * drives both the highlight and the selectable semantics.
 */
package dzx.chan.client.message

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText

/**
 * Rows are looked up by index into items, so callers must pass indices from this same list.
 */
class MessageItemContent(
    private val items: List<MessageItem>,
    private val state: MessageState,
    private val onItemClick: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        val item = items[index]
        val selected = state.selectedId == item.id
        // Only PUBLISHED items count as unread, so a retracted or expired item never gets bold
        // text or the dot even when not read.
        val unread = !item.read && item.state == "PUBLISHED"
        // Selected rows get the secondary container color at 62% opacity, and other rows stay
        // transparent.
        val background =
            if (selected) MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.62f) else Color.Transparent
        // The remember keys rebuild the click action only when selection, callback or item
        // changes. Padding comes after clip and background, so the tinted rounded area includes
        // it.
        val itemModifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .selectable(
                selected = selected,
                onClick = remember(selected, onItemClick, item) { IdCallbackAction(selected, onItemClick, item)::invoke },
                role = Role.Tab,
            )
            .padding(horizontal = 14.dp, vertical = 14.dp)
        Column(
            modifier = itemModifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The title takes all width left over through weight(1f), which keeps the dot at the
            // row's end.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                MobileCompatibleText(
                    item.title,
                    modifier = Modifier.weight(1f),
                    color = if (selected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (unread) FontWeight.Bold else FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                if (unread) {
                    // Unread marker dot
                    Surface(modifier = Modifier.padding(start = 8.dp).size(7.dp), shape = CircleShape, color = MaterialTheme.colorScheme.error) {}
                }
            }
            // Turns a yyyy-MM-ddTHH:mm:ss style timestamp into yyyy-MM-dd HH:mm by swapping T for
            // a space and keeping 16 characters.
            MobileCompatibleText(
                item.publishedAt.replace('T', ' ').take(16),
                style = MaterialTheme.typography.labelMedium,
                color =MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Joins the kind label, a test marker when item.test is set, and a suffix for
            // RETRACTED or EXPIRED. For example, a retracted test NOTICE reads 通知 · 试发 · 已撤回.
            MobileCompatibleText(
                text = "${formatText(item.kind)}${if (item.test) " · 试发" else ""}${when (item.state) {
                    "RETRACTED" -> " · 已撤回"
                    "EXPIRED" -> " · 已过期"
                    else -> ""
                }}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

// Kind label of a message row; a kind without a label is shown as sent.
internal fun formatText(kind: String): String = when (kind) {
    "NOTICE" -> "通知"
    else -> kind
}
