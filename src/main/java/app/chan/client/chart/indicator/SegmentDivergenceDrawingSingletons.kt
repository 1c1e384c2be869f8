/*
 * Keeps one RowScope slot lambda that renders the close-button text, created once in the object so
 * every caller reuses the same instance.
 */
package app.chan.client.chart.indicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

// 关闭按钮文字的静态 slot lambda
internal object SegmentDivergenceDrawingSingletons {
    /**
     * The RowScope receiver is forwarded as the scope argument.
     */
    val lambda: @Composable RowScope.() -> Unit = { CloseButtonContent(this) }

    @Composable
    private fun androidx.compose.foundation.layout.RowScope.CloseButtonContent(scope: androidx.compose.foundation.layout.RowScope) {
        MobileCompatibleText("关闭")
    }
}
