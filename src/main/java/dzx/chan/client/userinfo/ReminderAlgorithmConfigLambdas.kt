/*
 * Holds the composable content for the reminder detection parameter dialog: one close icon and
 * four text labels, all rendered through MobileCompatibleText except the icon. Each is a val on an
 * object, so it is built once and the same lambda instance is passed on every use.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

/**
 * 提醒检测参数弹窗中复用的图标与按钮内容 lambda。
 */
internal object ReminderAlgorithmConfigLambdas {

    /**
     * Has no receiver, so it fits plain () -> Unit slots such as icon content; contentDescription
     * is the text accessibility services announce.
     */
    val closeIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "关闭提醒检测参数"
        )
    }

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons, so these labels
     * can be passed straight in.
     */
    val restoreLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("恢复为当前自选配置")
    }

    val snapshotLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("配置快照")
    }

    val cancelLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("取消")
    }

    val applyLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("应用")
    }
}
