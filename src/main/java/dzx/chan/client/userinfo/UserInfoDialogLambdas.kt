/*
 * Holds Compose content lambdas as vals on a singleton object, so each lambda is created once and
 * every caller gets the same instance. Each val forwards to a private composable that draws a
 * fixed label through MobileCompatibleText or, for closeIcon, a Material Close icon. Vals with a
 * RowScope or BoxScope receiver can only be invoked where that scope is the receiver, while
 * confirmVipText and closeIcon need no receiver.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.chan.client.mobile.MobileCompatibleText

object UserInfoDialogLambdas {
  /**
   * drawBoxContent returns Unit without emitting any composable, so this lambda draws nothing
   * inside its box.
   */
  val boxContent: @Composable BoxScope.() -> Unit = { drawBoxContent() }

  val refreshButton: @Composable RowScope.() -> Unit = { drawRefreshButton() }
  val cancelButton: @Composable RowScope.() -> Unit = { drawCancelButton() }

  val confirmVipText: @Composable () -> Unit = { drawConfirmVipText() }
  val renewButton: @Composable RowScope.() -> Unit = { drawRenewButton() }
  val upgradeButton: @Composable RowScope.() -> Unit = { drawUpgradeButton() }

  val upgradeButtonLarge: @Composable RowScope.() -> Unit = { drawUpgradeButtonLarge() }
  val downgradeButton: @Composable RowScope.() -> Unit = { drawDowngradeButton() }

  val queryButton: @Composable RowScope.() -> Unit = { drawQueryButton() }
  val refreshButtonPlain: @Composable RowScope.() -> Unit = { drawRefreshButtonPlain() }

  val closeIcon: @Composable () -> Unit = { drawCloseIcon() }
  val refreshButtonLarge: @Composable RowScope.() -> Unit = { drawRefreshButtonLarge() }
  val cancelButtonTinted: @Composable RowScope.() -> Unit = { drawCancelButtonTinted() }
  val cancelButtonPlain: @Composable RowScope.() -> Unit = { drawCancelButtonPlain() }

  @Composable
  private fun BoxScope.drawBoxContent() = Unit

  @Composable
  private fun RowScope.drawRefreshButton() {
    // The explicit 16.sp size sets this label apart from the ones without a fontSize, such as
    // drawCancelButton, which take whatever size MobileCompatibleText uses by default.
    MobileCompatibleText("刷新", fontSize = 16.sp)
  }

  @Composable
  private fun RowScope.drawCancelButton() {
    MobileCompatibleText("取消")
  }

  @Composable
  private fun drawConfirmVipText() {
    MobileCompatibleText("确认折算降级为 VIP")
  }

  @Composable
  private fun RowScope.drawRenewButton() {
    MobileCompatibleText("续期", fontSize = 16.sp)
  }

  @Composable
  private fun RowScope.drawUpgradeButton() {
    MobileCompatibleText("升级", fontSize = 16.sp)
  }

  @Composable
  private fun RowScope.drawUpgradeButtonLarge() {
    MobileCompatibleText("升级", fontSize = 16.sp)
  }

  @Composable
  private fun RowScope.drawDowngradeButton() {
    MobileCompatibleText("降级", fontSize = 16.sp)
  }

  @Composable
  private fun RowScope.drawQueryButton() {
    MobileCompatibleText("查询", fontSize = 16.sp)
  }

  @Composable
  private fun RowScope.drawRefreshButtonPlain() {
    MobileCompatibleText("刷新")
  }

  @Composable
  private fun drawCloseIcon() {
    // The contentDescription is the text that accessibility services such as screen readers
    // announce for this icon.
    Icon(Icons.Outlined.Close, contentDescription = "关闭权益变动")
  }

  @Composable
  private fun RowScope.drawRefreshButtonLarge() {
    MobileCompatibleText("刷新", fontSize = 16.sp)
  }

  @Composable
  private fun RowScope.drawCancelButtonTinted() {
    // The color is read from MaterialTheme at composition time, so the label follows the
    // colorScheme of the theme in effect where the lambda is invoked.
    MobileCompatibleText("取消", color = MaterialTheme.colorScheme.onSurface)
  }

  @Composable
  private fun RowScope.drawCancelButtonPlain() {
    // This draws the same output as drawCancelButtonTinted. Because the two vals point to separate
    // functions, editing one does not change the other.
    MobileCompatibleText("取消", color = MaterialTheme.colorScheme.onSurface)
  }
}
