package chan.client.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.cmn.cmp.ScrollEdgeNavigationColumn

@Composable
fun SettingsItemContent(
    title: String,

    onReturn: () -> Unit,
    onDismiss: () -> Unit,
    closeable: Boolean = true,
    scrollContent: Boolean = true,

    content: @Composable ColumnScope.() -> Unit,
) = Column(Modifier.fillMaxSize()) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back button and title are grouped so SpaceBetween pushes the close button to the far
        // end.
        Row(verticalAlignment = Alignment.CenterVertically) { 
            IconButton(onClick = onReturn, content = SettingsDialogComposables.backIcon)
            MobileCompatibleText(
                text = title,
                style = MaterialTheme.typography.headlineMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Without the close button, only onReturn leaves this screen.
        if (closeable) IconButton(onClick = onDismiss, content = SettingsDialogComposables.closeIcon)
    }
    // weight(1f) gives the body all height left under the header row, so the header stays fixed
    // while only the body scrolls.
    val scrollSpaceModifier = Modifier.weight(1f).fillMaxWidth()
    // With scrollContent false the body does not scroll, so content must fit or scroll by itself.
    if (scrollContent) {
        ScrollEdgeNavigationColumn(
            modifier = scrollSpaceModifier,
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            topContentDescription = "滚动到${title}配置顶部",
            bottomContentDescription = "滚动到${title}配置底部",
            content = content,
        )
    } else Column(scrollSpaceModifier, content = content)
}
