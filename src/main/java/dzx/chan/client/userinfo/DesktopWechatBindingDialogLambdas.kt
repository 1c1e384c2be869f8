/*
 * Provides two fixed button labels for a WeChat binding dialog, one to regenerate the QR code and
 * one to close.
 */
package dzx.chan.client.userinfo

/**
 * DesktopWechatBindingDialog 的 Composable lambda 类
 */
object DesktopWechatBindingDialogLambdas {
    val regenerateButtonLambda: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        app.chan.client.mobile.MobileCompatibleText("重新生成二维码")
    }

    val closeButtonLambda: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        app.chan.client.mobile.MobileCompatibleText("关闭")
    }
}
