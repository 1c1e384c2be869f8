package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

/**
 * 指标说明对话框相关的Lambda表达式
 */
object GotItLambdas {
    // 提取“知道了”文本RowScope lambda
    val gotItLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("知道了")
    }
}
