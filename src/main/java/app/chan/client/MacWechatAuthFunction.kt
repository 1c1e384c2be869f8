/*
 * Stateless suspending function object that forwards a login challenge to
 * openMacWechatAuthorization and returns its WindowResult unchanged.
 */
package app.chan.client

import dzx.chan.client.api.data.WxWebsiteLoginChallenge
import dzx.chan.client.userinfo.WindowResult
import app.chan.client.macos.openMacWechatAuthorization

internal object MacWechatAuthFunction : suspend (WxWebsiteLoginChallenge) -> WindowResult {
    override suspend fun invoke(challenge: WxWebsiteLoginChallenge): WindowResult = openMacWechatAuthorization(challenge)
}
