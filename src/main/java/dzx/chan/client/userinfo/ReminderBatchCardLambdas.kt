/*
 * Holds the two button labels for the reminder batch creation card as RowScope content lambdas,
 * each created once with the object and reused.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

/**
 * 提醒批量创建卡片中两个按钮的内容 lambda。
 */
internal object ReminderBatchCardLambdas {

    val refreshLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("重新读取")
    }

    val recheckLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("重新检查")
    }
}
