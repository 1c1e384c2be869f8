/*
 * Hands out cached composable lambdas for desktop UI slots: a chat nav button, a settings nav
 * button, the help nav item, the global compose host, and macOS and Windows WeChat website login
 * panels. Each getter builds its lambda on the first call, stores it in a private field and
 * returns that same instance on every later call. The two buttons react to clicks only by setting
 * a flag on the shared GlobalViewModel.instance.
 */
package app.chan.client

import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import pellania.composeapp.generated.resources.Res
import pellania.composeapp.generated.resources.wechat
import dzx.chan.client.api.data.WxWebsiteLoginChallenge
import dzx.chan.client.screen.helpNavItem
import dzx.chan.client.screen.navFunctionItem
import dzx.chan.client.win.WindowsWechatWebsiteWidget
import app.chan.client.macos.MacWechatWebsiteWidget
import org.jetbrains.compose.resources.painterResource

/**
 * 桌面端界面中复用的 Composable lambda 单例
 */
object DesktopAppComposables {

    // 缓存 Lambda 函数实例
    private var chatButtonLambda: (@Composable () -> Unit)? = null
    /**
     * Each field stays null until its getter is first called and is never cleared afterwards.
     */
    private var screenLambda: (@Composable () -> Unit)? = null
    private var settingsButtonLambda: (@Composable () -> Unit)? = null
    /**
     * Login lambdas take the challenge and a failure callback and pass both unchanged to the
     * platform widget.
     */
    private var macosLoginLambda: (@Composable (WxWebsiteLoginChallenge, () -> Unit) -> Unit)? = null
    private var winLoginLambda: (@Composable (WxWebsiteLoginChallenge, () -> Unit) -> Unit)? = null
    private var switchLambda: (@Composable () -> Unit)? = null

    /**
     * All six getters follow this pattern, so `!!` cannot fail here: the field is assigned just
     * above whenever it was null.
     */
    fun getChatButtonLambda(): @Composable () -> Unit {
        if (chatButtonLambda == null) {
            chatButtonLambda = { ChatButton() }
        }
        return chatButtonLambda!!
    }

    fun getScreenLambda(): @Composable () -> Unit {
        if (screenLambda == null) {
            screenLambda = { ScreenContent() }
        }
        return screenLambda!!
    }

    fun getSettingsButtonLambda(): @Composable () -> Unit {
        if (settingsButtonLambda == null) {
            settingsButtonLambda = { SettingsButton() }
        }
        return settingsButtonLambda!!
    }

    /**
     * The macOS and Windows login lambdas share one signature, so a caller can pick either one per
     * platform and invoke it the same way.
     */
    fun getMacosLoginLambda(): @Composable (WxWebsiteLoginChallenge, () -> Unit) -> Unit {
        if (macosLoginLambda == null) {
            macosLoginLambda = { challenge, onFailure -> MacosLoginPanel(challenge, onFailure) }
        }
        return macosLoginLambda!!
    }

    fun getWinLoginLambda(): @Composable (WxWebsiteLoginChallenge, () -> Unit) -> Unit {
        if (winLoginLambda == null) {
            winLoginLambda = { challenge, onFailure -> WinLoginPanel(challenge, onFailure) }
        }
        return winLoginLambda!!
    }

    fun getSwitchLambda(): @Composable () -> Unit {
        if (switchLambda == null) {
            switchLambda = { SwitchItem() }
        }
        return switchLambda!!
    }

    /**
     * Only sets the pending-verification flag to true; nothing in this object sets it back to
     * false.
     */
    private fun onChatClicked() {
        GlobalViewModel.instance.setPendingVerification(true)
    }

    @Composable
    private fun ChatButton() {
        // Chat uses a painter from generated resources, while SettingsButton passes a vector icon
        // through navFunctionItem's `icon` parameter instead.
        val chatIcon = painterResource(Res.drawable.wechat)
        navFunctionItem(
            iconPainter = chatIcon,
            title = "交流",
            contentDescription = "微信群交流",
            onClick = ::onChatClicked
        )
    }

    private fun onSettingsClicked() {
        // Sets the settings-tab flag to true; this object never resets it.
        GlobalViewModel.instance.setSettingsTab(true)
    }

    @Composable
    private fun SettingsButton() {
        navFunctionItem(
            icon = androidx.compose.material.icons.Icons.Outlined.Settings,
            title = "设置",
            contentDescription = "系统设置",
            onClick = ::onSettingsClicked
        )
    }

    @Composable
    private fun MacosLoginPanel(challenge: WxWebsiteLoginChallenge, onFailure: () -> Unit) {
        MacWechatWebsiteWidget(challenge, onFailure)
    }

    @Composable
    private fun WinLoginPanel(challenge: WxWebsiteLoginChallenge, onFailure: () -> Unit) {
        WindowsWechatWebsiteWidget(challenge, onFailure)
    }

    @Composable
    private fun ScreenContent() {
        // Wraps helpNavItem so it can be cached as a lambda like the other slots.
        helpNavItem()
    }

    @Composable
    private fun SwitchItem() {
        // Gives the composable host the same cached-lambda form.
        GlobalComposeHost()
    }
}
