/*
 * Renders a fixed label as a row's content through MobileCompatibleText, with no extra layout.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

internal class GroupTitleRow(private val label: String) {
    @Composable
    fun RowScope.Content() {
        MobileCompatibleText(label)
    }
}
