/*
 * Provides one no-argument composable lambda, built on first use and then reused, that renders a
 * fixed explanatory paragraph in bodyMedium style.
 */
package dzx.chan.client.chart.setting

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

/**
 * PenConfigCmp 使用的共享 Composable Lambda（首次访问时创建并缓存）
 */
object PenConfigLambdas {

    private var cachedLambda: (@Composable () -> Unit)? = null

    /**
     * Takes no RowScope, unlike the row lambdas elsewhere in this package, so it fits a plain
     * composable slot.
     */
    fun getCachedLambda(): (@Composable () -> Unit) {
        if (cachedLambda == null) {
            cachedLambda = { buildPenHelpText() }
        }
        return cachedLambda!!
    }

    @Composable
    private fun buildPenHelpText() {
        MobileCompatibleText(
            "当K线数量不满足形成新一笔的条件时，根据空间破坏比例判断是否形成新的一笔（空间破坏比例：新的一笔高度超过前一笔高度的倍数）",
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
