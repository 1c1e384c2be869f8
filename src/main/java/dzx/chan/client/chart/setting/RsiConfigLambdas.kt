/*
 * Keeps a single RowScope composable lambda, created lazily and then reused, that draws a fixed
 * help label in bodyLarge style.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

/**
 * RSIConfigCmp 使用的共享 Composable Lambda（首次访问时创建并缓存）
 */
object RsiConfigLambdas {

    private var cachedLambda: (@Composable (RowScope) -> Unit)? = null

    /**
     * Only the first call builds the lambda; later calls return the stored reference unchanged.
     */
    fun getCachedLambda(): (@Composable (RowScope) -> Unit) {
        if (cachedLambda == null) {
            cachedLambda = { buildRsiHelpText(it) }
        }
        return cachedLambda!!
    }

    @Composable
    private fun buildRsiHelpText(scope: RowScope) {
        MobileCompatibleText(
            text = "指标说明",
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
