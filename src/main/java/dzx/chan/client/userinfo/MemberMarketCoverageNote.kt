/*
 * Shows a fixed note in small muted text: Shanghai, Shenzhen and Beijing exchange stocks and
 * indices are available, while ETF and futures data is still being added.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import app.chan.client.mobile.MobileCompatibleText

@Composable
internal fun MemberMarketCoverageNote(modifier: Modifier = Modifier) {
    // The caller's modifier gets fillMaxWidth added, so the note always spans the available width.
    MobileCompatibleText(
        text = "备注：目前提供上交所、深交所、北交所股票和指数，ETF和期货数据正在接入中。",
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall.copy(lineHeight = 20.sp)
    )
}
