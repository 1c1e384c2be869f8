/*
 * Provides five composable lambdas for slots of a monitor window: two that draw nothing, one
 * row-scoped text label and two icons. Each is an object val built once, so repeated reads return
 * the same instance.
 */
package app.chan.client.monitor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object MonitorWindowContentSingletons {
    /**
     * Both blank lambdas emit no UI; as separate vals they are distinct instances despite behaving
     * identically.
     */
    val blankLambdaFirst = @Composable { renderBlankFirst() }
    val blankLambdaSecond = @Composable { renderBlankSecond() }
    /**
     * The RowScope receiver lets it be passed where a row-scoped slot is required; the body
     * ignores the scope and only shows text.
     */
    val returnListLambda: @Composable RowScope.() -> Unit = { renderReturnListText() }
    val fullscreenLambda = @Composable { renderFullscreenIcon() }
    val closeLambda = @Composable { renderCloseIcon() }

    @Composable
    private fun renderBlankFirst() {}

    @Composable
    private fun renderBlankSecond() {}

    @Composable
    private fun renderReturnListText() {
        // The label is a fixed literal, not read from string resources.
        Text("返回列表")
    }

    @Composable
    private fun renderFullscreenIcon() {
        Icon(imageVector = Icons.Outlined.Fullscreen, contentDescription = "全屏")
    }

    @Composable
    private fun renderCloseIcon() {
        Icon(imageVector = Icons.Outlined.Close, contentDescription = "关闭提醒")
    }
}
