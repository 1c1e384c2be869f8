/*
 * Holds five shared composable lambdas, each created once when the object is first used. Four are
 * parameterless text blocks, and one is a RowScope label.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

object ComposableSingletonsRegisterByPhoneDialog {
    /**
     * The length limits of 4-24 here and 6-24 below appear only as displayed text, and these
     * lambdas check nothing.
     */
    val nicknameHintLambda: @Composable () -> Unit = {
        MobileCompatibleText(text = "请输入昵称/别名，长度 4-24")
    }

    val passwordHintLambda: @Composable () -> Unit = {
        MobileCompatibleText(text = "请输入密码，长度 6-24")
    }

    val repeatPasswordHintLambda: @Composable () -> Unit = {
        MobileCompatibleText(text = "请再次输入密码")
    }

    val captchaHintLambda: @Composable () -> Unit = {
        MobileCompatibleText(text = "请输入右侧显示的图形验证码")
    }

    /**
     * Reads onSurface from MaterialTheme at composition, so the color follows whatever theme
     * surrounds the caller.
     */
    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText(
            text = "取消",
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}
