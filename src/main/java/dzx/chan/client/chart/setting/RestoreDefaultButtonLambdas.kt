/*
 * Caches one RowScope composable lambda that shows a fixed restore-defaults label in bodyLarge
 * style, creating it on the first getter call.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

/**
 * RestoreDefaultButton 使用的共享 Composable Lambda（首次访问时创建并缓存）
 */
object RestoreDefaultButtonLambdas {

    private var cachedLambda: (@Composable (RowScope) -> Unit)? = null

    /**
     * The lambda passes its RowScope argument on to the builder; the same lambda instance is
     * returned on every call after the first.
     */
    fun getCachedLambda(): (@Composable (RowScope) -> Unit) {
        if (cachedLambda == null) {
            cachedLambda = { buildRestoreDefaultLabel(it) }
        }
        return cachedLambda!!
    }

    @Composable
    private fun buildRestoreDefaultLabel(scope: RowScope) {
        MobileCompatibleText(
            text = "恢复默认值",
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
