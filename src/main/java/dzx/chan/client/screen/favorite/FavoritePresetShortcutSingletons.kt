/*
 * Holds two preset-shortcut slot contents, both created once when the object initializes: a
 * row-scoped icon with a label beside it, and a standalone settings icon. Reusing the same
 * instances keeps the content parameter unchanged between recompositions.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object FavoritePresetShortcutSingletons {
    val lambda_saveConfigLambda: @Composable() (RowScope.() -> Unit) = { saveConfigContent() }
    val lambda_manageSnapshotLambda: @Composable() (() -> Unit) = { manageSnapshotContent() }

    @Composable
    private fun RowScope.saveConfigContent() {
        // The content description is null because the text in the same row already labels the
        // control, so accessibility services announce only that text.
        Icon(
            modifier = Modifier.size(18.dp),
            imageVector = Icons.Outlined.Save,
            contentDescription = null,
        )
        // Puts a 6dp gap between the 18dp icon and the label, which the RowScope receiver lays out
        // side by side.
        Spacer(modifier = Modifier.width(6.dp))
        Text("保存当前配置")
    }

    @Composable
    private fun manageSnapshotContent() {
        // Unlike the save icon, this icon has no text next to it, so its description is its only
        // accessible label.
        Icon(
            modifier = Modifier.size(20.dp),
            imageVector = Icons.Outlined.Settings,
            contentDescription = "管理配置快照",
        )
    }
}
