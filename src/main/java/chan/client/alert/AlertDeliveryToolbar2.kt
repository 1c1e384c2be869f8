/*
 * Exposes three composable RowScope lambdas, each rendering one fixed text label through
 * MobileCompatibleText, so callers can pass them directly as row content.
 */
package chan.client.alert

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

object AlertDeliveryToolbar2 {

    /**
     * Each public val wraps a private extension so the label functions stay hidden while still
     * being usable as slot content.
     */
    val testSoundLambda: @Composable RowScope.() -> Unit = { testSoundButton() }

    val reloadLambda: @Composable RowScope.() -> Unit = { reloadButton() }

    val cancelLambda: @Composable RowScope.() -> Unit = { cancelButton() }

    @Composable
    private fun RowScope.testSoundButton() {
        MobileCompatibleText("试听声音")
    }

    @Composable
    private fun RowScope.reloadButton() {
        MobileCompatibleText("重新读取")
    }

    @Composable
    private fun RowScope.cancelButton() {
        MobileCompatibleText("取消")
    }
}
