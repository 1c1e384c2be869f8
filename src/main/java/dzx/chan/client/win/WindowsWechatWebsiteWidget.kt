package dzx.chan.client.win

import androidx.compose.runtime.Composable
import dzx.chan.client.api.data.WxWebsiteLoginChallenge
import dzx.chan.client.userinfo.DesktopWechatWebsiteWidget

@Composable
fun WindowsWechatWebsiteWidget(
    challenge: WxWebsiteLoginChallenge,
    onFailure: () -> Unit,
) {
    // Every call shares the one WindowsWechatEmbeddedBridge.instance and places it in physical
    // pixels.
    DesktopWechatWebsiteWidget(
        challenge = challenge,
        bridge = WindowsWechatEmbeddedBridge.instance,
        inLogicalPoints = false,
        onFailure = onFailure,
    )
}
