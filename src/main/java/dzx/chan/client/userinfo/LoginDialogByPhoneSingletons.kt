/*
 * Keeps the phone login dialog's close icon, input hints and text labels as vals on one object, so
 * each lambda instance is made once and reused by every caller. Three of them take a RowScope
 * receiver and the rest are plain composables. Each forwards to a private composable that draws
 * either an outlined close icon or a MobileCompatibleText label. Colors are read from
 * MaterialTheme.colorScheme when composed, so they follow the active theme.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

/**
 * 存储LoginDialogByPhone中使用的各种composable lambda
 */
object LoginDialogByPhoneSingletons {

    val closeIconLambda: @Composable () -> Unit = {
        CloseIcon()
    }

    /**
     * ReloadButton is a RowScope extension only so it can be called from this receiver; it uses no
     * RowScope member.
     */
    val reloadButtonLambda: @Composable RowScope.() -> Unit = {
        ReloadButton()
    }

    val accountHintLambda: @Composable () -> Unit = {
        AccountHint()
    }

    val passwordHintLambda: @Composable () -> Unit = {
        PasswordHint()
    }

    val captchaHintLambda: @Composable () -> Unit = {
        CaptchaHint()
    }

    val collapseButtonLambda: @Composable RowScope.() -> Unit = {
        CollapseButton()
    }

    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        CancelButton()
    }

    @Composable
    private fun CloseIcon() {
        // The tint is looked up from the theme at each composition, not fixed when the object is
        // created.
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "关闭登录对话框",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    @Composable
    private fun RowScope.ReloadButton() {
        MobileCompatibleText(text = "重新加载")
    }

    @Composable
    private fun AccountHint() {
        MobileCompatibleText("请输入账号")
    }

    @Composable
    private fun PasswordHint() {
        MobileCompatibleText("请输入密码")
    }

    @Composable
    private fun CaptchaHint() {
        MobileCompatibleText("请输入右侧显示的图形验证码")
    }

    @Composable
    private fun RowScope.CollapseButton() {
        // The collapse label uses onSurfaceVariant while the cancel label below uses onSurface, so
        // the two labels differ in color.
        MobileCompatibleText(
            text = "收起",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    @Composable
    private fun RowScope.CancelButton() {
        MobileCompatibleText(
            text = "取消",
            color = MaterialTheme.colorScheme.onSurface
        )
    }

}
