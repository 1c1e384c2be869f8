/*
 * Shows ConfirmDialog with the exit texts, clicks its confirm button and then its cancel button,
 * and checks that each click reached its own callback in that order.
 */
package dzx.chan.client.userinfo

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ConfirmDialogTest {
    @Test
    fun confirmButtonConfirmsAndCancelDismisses() = runComposeUiTest {
        val calls = mutableListOf<String>()
        setContent {
            ConfirmDialog(
                title = "退出缠论智解？",
                message = "退出将关闭主窗口和所有盯盘。",
                confirmText = "退出应用",
                onConfirm = { calls += "confirm" },
                onDismiss = { calls += "dismiss" },
            )
        }
        onNodeWithText("退出缠论智解？").assertExists()
        onNodeWithText("退出应用").performClick()
        // No cancel label is passed in, so the dialog itself must show 取消. The callbacks only
        // record the call, so the dialog is still up after confirm.
        onNodeWithText("取消").performClick()
        assertEquals(listOf("confirm", "dismiss"), calls)
    }
}
