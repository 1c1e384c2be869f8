/*
 * Keeps fixed composable lambdas for an icon, labels and a note as object properties, so every
 * access returns the same lambda instance rather than a new one. Each lambda's receiver type
 * decides which kind of slot it can be passed to.
 */
package dzx.chan.client.mobile.monitor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import app.chan.client.mobile.MobileCompatibleText

// Shared composable lambdas used by the monitor editor form.
object MobileMonitorEditorFormSingletons {
    /**
     * Has no receiver, so it fits plain composable slots; the content description gives screen
     * readers a label for the icon.
     */
    val arrowBackIconLambda = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回盯盘列表",
        )
    }

    val inputNameFieldLambda = @Composable {
        MobileCompatibleText(
            text = "输入盯盘名称",
        )
    }

    /**
     * The RowScope receiver matches Row-based content slots, though the body never uses the scope.
     */
    val refreshCouponLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText(text = "重新读取证券")
    }

    val snapshotConfigLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText(text = "配置快照")
    }

    /**
     * The LazyItemScope receiver lets it serve directly as an item block in a lazy list. The copy
     * keeps the bodySmall style and sets only the line height to 20.sp.
     */
    val noteTextLambda: @Composable LazyItemScope.() -> Unit = {
        MobileCompatibleText(
            text = "备注：新建盯盘时默认使用当前的图表参数，后期它的更改独立于自选股的相关图表参数。",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall.copy(lineHeight = 20.sp)
        )
    }

    val cancelLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("取消")
    }

}
