/*
 * Exposes one composable lambda that draws the outlined exit-fullscreen icon. Because it is stored
 * once in an object, callers receive the same lambda instance on every access.
 */
package app.chan.client.monitor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object FullscreenActionsLambdas {
    /**
     * 退出全屏图标内容。
     */
    val exitFullscreenLambda: @Composable () -> Unit = { ExitFullscreenIcon() }

    @Composable
    private fun ExitFullscreenIcon() {
        Icon(Icons.Outlined.FullscreenExit, contentDescription = "退出全屏")
    }
}
