/*
 * Keeps one RowScope composable lambda that shows a fixed help label in bodyLarge style; it is
 * created on the first getter call and reused afterwards.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

/**
 * MAConfigCmp 使用的共享 Composable Lambda（首次访问时创建并缓存）
 */
object MaConfigLambdas {

    private var cachedLambda: (@Composable (RowScope) -> Unit)? = null

    /**
     * Returns the cached instance, so repeated calls yield the same lambda reference.
     */
    fun getCachedLambda(): (@Composable (RowScope) -> Unit) {
        if (cachedLambda == null) {
            cachedLambda = { buildMaHelpText(it) }
        }
        return cachedLambda!!
    }

    @Composable
    private fun buildMaHelpText(scope: RowScope) {
        MobileCompatibleText(
            text = "指标说明",
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
