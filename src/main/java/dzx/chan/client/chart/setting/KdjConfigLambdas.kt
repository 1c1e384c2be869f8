package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

/**
 * KDJ配置相关的Lambda表达式
 */
object KdjConfigLambdas {

    // 提取指标说明RowScope lambda
    val kdjDescriptionLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("指标说明", style = MaterialTheme.typography.bodyLarge)
    }
}
