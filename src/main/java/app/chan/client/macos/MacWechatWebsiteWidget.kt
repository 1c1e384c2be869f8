/*
 * Shows the macOS WeChat login widget by handing the shared desktop widget the challenge, native
 * bridge and failure callback.
 */
package app.chan.client.macos

import androidx.compose.runtime.Composable
import dzx.chan.client.api.data.WxWebsiteLoginChallenge
import dzx.chan.client.userinfo.DesktopWechatWebsiteWidget

@Composable
internal fun MacWechatWebsiteWidget(
    challenge: WxWebsiteLoginChallenge,
    onFailure: () -> Unit,
) {
    DesktopWechatWebsiteWidget(challenge, MacWechatEmbeddedBridge, true, onFailure)
}
