/*
 * Holds fixed Composable lambdas for a color picker: two button labels with RowScope as receiver,
 * so they fit Row-based button content slots, and a bold title.
 */
package dzx.chan.client.userinfo

/**
 * ColorPicker 的 Composable lambda 类
 */
object ColorPickerLambdas {
    /**
     * As a property of an object, this lambda is created once and reused on every read.
     */
    val confirmButtonLambda: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        app.chan.client.mobile.MobileCompatibleText("确定")
    }

    val closeButtonLambda: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        app.chan.client.mobile.MobileCompatibleText("关闭")
    }

    /**
     * Reads typography and colorScheme while composing, so the title follows whichever
     * MaterialTheme encloses it.
     */
    val titleLambda: @androidx.compose.runtime.Composable () -> Unit = {
        app.chan.client.mobile.MobileCompatibleText(
            text = "选择颜色",
            style = androidx.compose.material3.MaterialTheme.typography.headlineLarge,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface
        )
    }
}
