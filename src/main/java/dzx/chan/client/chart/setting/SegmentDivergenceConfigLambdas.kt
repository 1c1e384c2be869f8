/*
 * Caches one RowScope composable lambda that renders a fixed restore-defaults label; it is created
 * on the first getter call and reused afterwards.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

/**
 * SegmentDivergenceConfigCmp 使用的共享 Composable Lambda（首次访问时创建并缓存）
 */
object SegmentDivergenceConfigLambdas {

    private var cachedLambda: (@Composable (RowScope) -> Unit)? = null

    fun getCachedLambda(): (@Composable (RowScope) -> Unit) {
        if (cachedLambda == null) {
            cachedLambda = { buildRestoreConfirmText(it) }
        }
        return cachedLambda!!
    }

    @Composable
    private fun buildRestoreConfirmText(scope: RowScope) {
        // No style or modifier is passed here, unlike most of the other labels in this package, so
        // only the text argument is set.
        MobileCompatibleText("恢复默认值")
    }
}
