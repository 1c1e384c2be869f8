/*
 * Holds composable lambdas with a RowScope receiver, suited to button content, each drawing one
 * fixed Text label.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared button contents used by the WeChat website login panel.
 */
object WechatWebsiteLoginPanelSingletons {

    /**
     * As vals on an object, each lambda is a single shared instance.
     */
    val retryLambda: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u8bd5")
    }

    /**
     * Only this label takes the theme's onSurfaceVariant color; the others keep the default text
     * color.
     */
    val collapseLambda: @Composable RowScope.() -> Unit = {
        Text("\u6536\u8d77", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    val accountLoginLambda: @Composable RowScope.() -> Unit = {
        Text("\u4f7f\u7528\u8d26\u53f7\u767b\u5f55")
    }
}
