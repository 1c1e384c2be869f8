package chan.client.chart.drawing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

/**
 * Each label lambda is built once and shared, so every caller gets the same instance.
 */
internal object DrawingUiLambdas {
    val retryLambda: @Composable (RowScope) -> Unit = { MobileCompatibleText("重试") }
    val importAccountLambda: @Composable (RowScope) -> Unit = { MobileCompatibleText("导入账号") }
    val pauseLambda: @Composable (RowScope) -> Unit = { MobileCompatibleText("暂不") }
    val editTextLambda: @Composable () -> Unit = { MobileCompatibleText("编辑文字") }
    val useOtherVersionLambda: @Composable () -> Unit = { MobileCompatibleText("使用其他版本") }
    val keepLocalChangesLambda: @Composable () -> Unit = { MobileCompatibleText("保留本机修改") }
    val cancelLambda: @Composable (RowScope) -> Unit = { MobileCompatibleText("取消") }
    /**
     * Takes RowScope as a receiver, unlike the others, which take it as a parameter.
     */
    val confirmLambda: @Composable RowScope.() -> Unit = { MobileCompatibleText("确定") }
}
