/*
 * Holds one reusable composable lambda for each icon, button label, scope option and filter
 * placeholder in the trade-point reminder dialog, with the Chinese text and icon descriptions
 * fixed in code. Each property is created once per process, so callers pass the same lambda
 * reference on every recomposition instead of building a new one. Lambdas typed with a RowScope
 * receiver can only be used as row content, such as a button slot. The others fit any composable
 * slot.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import chan.client.alert.AlertDeliverySettings
import pellania.composeapp.generated.resources.Res
import pellania.composeapp.generated.resources.close_24
import org.jetbrains.compose.resources.painterResource

internal object TradePointReminderDialogSingletons {
    /**
     * Calls AlertDeliverySettings with no arguments, so that composable decides its own state and
     * layout.
     */
    val alertDialogLambda: @Composable () -> Unit = { AlertDeliverySettings() }

    /**
     * The icon size is fixed at 24dp here, whatever slot receives it.
     */
    val closeIconLambda: @Composable () -> Unit = {
        Icon(painterResource(Res.drawable.close_24), "关闭提醒面板", Modifier.size(24.dp))
    }

    /**
     * The icon has a null description because the text label next to it already names the action.
     * The 6dp spacer separates the icon from the text.
     */
    val addButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, null)
        Spacer(Modifier.width(6.dp))
        MobileCompatibleText("创建")
    }

    val selectButtonLambda: @Composable RowScope.() -> Unit = { MobileCompatibleText("选择") }
    val cancelButtonLambda: @Composable RowScope.() -> Unit = { MobileCompatibleText("取消") }
    val deleteButtonLambda: @Composable RowScope.() -> Unit = { MobileCompatibleText("删除") }
    val enableButtonLambda: @Composable RowScope.() -> Unit = { MobileCompatibleText("启用") }
    val disableButtonLambda: @Composable RowScope.() -> Unit = { MobileCompatibleText("停用") }

    val editIconLambda: @Composable () -> Unit = {
        Icon(androidx.compose.material.icons.Icons.Outlined.Edit, "编辑提醒规则")
    }

    /**
     * This uses the same Delete icon as deleteLogIconLambda. Only the content description differs,
     * which tells screen readers whether a rule or a log is being deleted.
     */
    val deleteRuleIconLambda: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, "删除提醒规则")
    }

    val specifiedVoucherLambda: @Composable () -> Unit = { MobileCompatibleText("指定证券") }
    val allWatchlistLambda: @Composable () -> Unit = { MobileCompatibleText("全部自选") }
    val allMarketLambda: @Composable () -> Unit = { MobileCompatibleText("全市场（SVIP）") }
    /**
     * This shows the same text as cancelButtonLambda but is a separate instance, so the two call
     * sites can diverge without affecting each other.
     */
    val cancelPanelButtonLambda: @Composable RowScope.() -> Unit = { MobileCompatibleText("取消") }
    val modifyButtonLambda: @Composable RowScope.() -> Unit = { MobileCompatibleText("修改") }
    val refreshIconLambda: @Composable () -> Unit = {
        Icon(Icons.Outlined.Refresh, contentDescription = "刷新提醒日志")
    }
    val voucherCodeHintLambda: @Composable () -> Unit = { MobileCompatibleText("证券代码（可选）") }
    /**
     * These "all" labels mark the unfiltered choice in each log filter.
     */
    val allPeriodLambda: @Composable () -> Unit = { MobileCompatibleText("全部周期") }
    val allTradePointLambda: @Composable () -> Unit = { MobileCompatibleText("全部买卖点") }
    val allZhongshuLambda: @Composable () -> Unit = { MobileCompatibleText("全部中枢") }
    val allStatusLambda: @Composable () -> Unit = { MobileCompatibleText("全部状态") }

    val deleteLogIconLambda: @Composable () -> Unit =
        { Icon(Icons.Outlined.Delete, "删除提醒日志") }
}
