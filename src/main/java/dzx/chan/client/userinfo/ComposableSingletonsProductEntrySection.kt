/*
 * Holds reusable composable lambdas in one object, created once on first access so every caller
 * shares the same instances. Two of them render label text inside a RowScope, and one draws a
 * close icon.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.chan.client.mobile.MobileCompatibleText

object ComposableSingletonsProductEntrySection {
    val openPageLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText(text = "打开网页")
    }

    val viewImageLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText(
            text = "点击查看大图",
            fontSize = 14.sp
        )
    }

    /**
     * Has no RowScope receiver, so it fits any plain composable slot. The contentDescription gives
     * accessibility services a label for the icon.
     */
    val closeIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "关闭小程序码"
        )
    }
}
