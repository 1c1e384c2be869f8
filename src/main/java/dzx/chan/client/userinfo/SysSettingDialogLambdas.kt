/*
 * Holds the system settings dialog's content lambdas: RowScope labels for buttons and
 * receiver-less text for plain slots, each built once in the object.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import app.chan.client.mobile.MobileCompatibleText

/**
 * 系统设置弹窗中复用的按钮与文本内容 lambda。
 */
internal object SysSettingDialogLambdas {

    /**
     * Bold weight and titleMedium style set this label apart from the plain cancel label.
     */
    val updateNowLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText(
            "立即更新",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    val cancelLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("取消")
    }

    /**
     * No receiver here, so these two fit slots typed () -> Unit rather than RowScope button
     * content.
     */
    val clearCacheLambda: @Composable () -> Unit = {
        MobileCompatibleText("清空本地缓存")
    }

    val clearCacheDescriptionLambda: @Composable () -> Unit = {
        MobileCompatibleText("将清理本地 K 线、自选、证券列表和交易日历缓存。登录状态、主题、涨跌色和图表配置不会被清理。")
    }
}
