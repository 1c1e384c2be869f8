/*
 * Lazily builds and keeps two composable lambdas, one taking a RowScope and one taking no
 * arguments, each forwarding to a private composable that shows a fixed label through
 * MobileCompatibleText; both getters return the same instance on every call after the first.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText

/**
 * KlineRecordSettingsPanel 使用的共享 Composable Lambda（首次访问时创建并缓存）
 */
object KlineRecordSettingsLambdas {

    private var cachedRowLambda: (@Composable (RowScope) -> Unit)? = null
    private var cachedLambda: (@Composable () -> Unit)? = null

    /**
     * A null field means the lambda is not built yet, so only the first call assigns it and later
     * calls go straight to the return.
     */
    fun getCachedRowLambda(): (@Composable (RowScope) -> Unit) {
        if (cachedRowLambda == null) {
            cachedRowLambda = { buildRestoringText(it) }
        }
        return cachedRowLambda!!
    }

    fun getCachedLambda(): (@Composable () -> Unit) {
        if (cachedLambda == null) {
            cachedLambda = { buildCurrentDeviceLabel() }
        }
        return cachedLambda!!
    }

    @Composable
    private fun buildCurrentDeviceLabel() {
        // Theme colors and typography are read when the lambda runs during composition, not when
        // it is cached.
        MobileCompatibleText(
            text = "当前设备",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.labelSmall
        )
    }

    @Composable
    private fun buildRestoringText(scope: RowScope) {
        MobileCompatibleText("恢复中档")
    }
}
