package dzx.chan.client.userinfo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import chan.client.api.UserRepository
import dzx.chan.client.api.data.WxLoginStatusResponse
import dzx.chan.client.api.data.WxWebsiteLoginChallenge
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select

object WechatWebsiteLoginPanel {

    /**
     * Runs the challenge flow and returns the terminal login status, or null.
     *
     * - With [runWindow] and without [content]: races status polling against the auth window.
     *   A closed or failed window sets a message in [state] and yields null.
     * - Otherwise: polls the login status for the challenge's claim.
     */
    suspend fun loginRace(
        repository: UserRepository,
        challenge: WxWebsiteLoginChallenge,
        runWindow: (suspend (WxWebsiteLoginChallenge) -> WindowResult)?,
        state: MutableState<String>,
        content: (@Composable (WxWebsiteLoginChallenge, onCallbackReached: () -> Unit) -> Unit)?
    ): WxLoginStatusResponse? =
        if (runWindow != null && content == null) {
            // If either job throws, the scope cancels the other and rethrows the exception.
            coroutineScope {
                val statusJob = async { pollLoginStatus(repository, challenge.claimId) }
                val windowJob = async { runWindow(challenge) }
                try {
                    // Whichever job finishes first decides the result. If polling finishes first,
                    // the window's result is never read.
                    select<WxLoginStatusResponse?> {
                        statusJob.onAwait { it }
                        windowJob.onAwait { result ->
                            when (result) {
                                // Reaching the callback does not end the login; the result is
                                // still the polled status, so this waits for polling to finish.
                                WindowResult.CALLBACK_REACHED -> {
                                    // The window reached the callback; wait for the status result.
                                    statusJob.await()
                                }
                                WindowResult.CLOSED -> {
                                    setMessageState(state, "微信授权窗口已关闭，可重新发起。")
                                    null
                                }
                                WindowResult.FAILED -> {
                                    setMessageState(state, "无法打开微信授权窗口，可重试或使用扫码登录。")
                                    null
                                }
                            }
                        }
                    }
                } finally {
                    // Both jobs are cancelled here because coroutineScope waits for its children,
                    // so the losing poll or window would otherwise keep this call from returning.
                    // Cancelling a finished job does nothing.
                    statusJob.cancel()
                    windowJob.cancel()
                }
            }
        } else {
            pollLoginStatus(repository, challenge.claimId)
        }
}
