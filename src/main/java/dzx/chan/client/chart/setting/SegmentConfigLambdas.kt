/*
 * Provides one no-argument composable lambda, built on first request and kept for reuse, that
 * shows a fixed explanatory sentence in bodyMedium style.
 */
package dzx.chan.client.chart.setting

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

/**
 * SegmentConfigCmp 使用的共享 Composable Lambda（首次访问时创建并缓存）
 */
object SegmentConfigLambdas {

    private var cachedLambda: (@Composable () -> Unit)? = null

    /**
     * Each call after the first returns the identical lambda stored in the field.
     */
    fun getCachedLambda(): (@Composable () -> Unit) {
        if (cachedLambda == null) {
            cachedLambda = { buildSegmentHelpText() }
        }
        return cachedLambda!!
    }

    @Composable
    private fun buildSegmentHelpText() {
        MobileCompatibleText(
            text = "在新线段形成过程中，线段后一笔的高度超过前一线段高度的指定倍数时判定为空间破坏，空间破坏倍数：",
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
