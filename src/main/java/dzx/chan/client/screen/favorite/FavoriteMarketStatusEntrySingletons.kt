/*
 * Supplies four fixed composable slot contents for a market-status entry: three text labels and a
 * close icon. Each lambda is built once when the object initializes. Every read therefore returns
 * the same instance, so callers that pass it as content do not allocate a new lambda on each
 * recomposition.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object FavoriteMarketStatusEntrySingletons {
    /**
     * The RowScope receiver on these two lets them fill slots typed RowScope.() -> Unit, such as a
     * Material3 Button's content.
     */
    val lambda: @Composable() (RowScope.() -> Unit) = { copyDiagnosisContent() }
    val lambda_closeLambda: @Composable() (RowScope.() -> Unit) = { closeContent() }
    val lambda_marketDiagnosisLambda: @Composable() (() -> Unit) = { marketDiagnosisContent() }
    val lambda_closeStatusIconLambda: @Composable() (() -> Unit) = { closeStatusIconContent() }

    @Composable
    private fun RowScope.copyDiagnosisContent() {
        Text("复制诊断")
    }

    @Composable
    private fun RowScope.closeContent() {
        Text("关闭")
    }

    @Composable
    private fun marketDiagnosisContent() {
        Text("行情诊断")
    }

    @Composable
    private fun closeStatusIconContent() {
        // The 18dp size is fixed here, and the content description is what accessibility services
        // announce for this icon.
        Icon(
            modifier = Modifier.size(18.dp),
            imageVector = Icons.Outlined.Close,
            contentDescription = "关闭行情状态",
        )
    }
}
