/*
 * Shows a modal dialog that creates a WeChat binding QR code for the given account, polls its scan
 * state, and lets the user confirm the binding or query its result. A LaunchedEffect keyed on the
 * account and refreshKey fetches the QR code on the IO dispatcher, then polls once per iteration
 * while the status is absent or WAIT_WECHAT and time remains. handleStatusResponse receives the
 * results of polling, confirmation and result queries. Each result is dropped if the global
 * account has changed in the meantime. All state is remembered per account, so switching accounts
 * starts from fresh values.
 */
package dzx.chan.client.cmn.cmp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.chan.client.GlobalViewModel
import chan.client.api.UserRepository
import dzx.chan.client.api.data.WxLoginCreateRequest
import dzx.chan.client.api.data.WxLoginCreateResponse
import dzx.chan.client.api.data.WxMiniLoginChallengeRequest
import dzx.chan.client.api.data.WxMiniLoginStatusResponse
import dzx.chan.client.ext.rememberDecodedImageBitmap
import app.chan.client.AppDispatchers
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.util.TerminalHolder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject

/**
 * onBound runs only after a CONFIRMED response with a token has been passed to
 * GlobalViewModel.login; onDismiss runs from the close button, or from back press and outside
 * clicks while no request is in flight.
 */
@Composable
fun DesktopWechatBindingDialog(
    account: String,
    onDismiss: () -> Unit,
    onBound: () -> Unit,
) {
    // The repository is resolved through Koin.
    val userRepository: UserRepository = koinInject()
    // Button-triggered requests run in this composition-bound scope, so they are cancelled when
    // the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Incremented to regenerate the QR code
    var refreshKey by remember(account) { mutableIntStateOf(0) }
    // Stays null when creation fails, and that ends the effect before any polling starts.
    var loginResponse by remember(account) { mutableStateOf<WxLoginCreateResponse?>(null) }
    var miniStatus by remember(account) { mutableStateOf<WxMiniLoginStatusResponse?>(null) }
    // Starts true so the spinner shows before the effect's first run.
    var submitting by remember(account) { mutableStateOf(true) }
    // When true, the action button queries the result instead of confirming again.
    var checking by remember(account) { mutableStateOf(false) }
    var statusText by remember(account) { mutableStateOf("") }
    // Decremented once per poll iteration rather than by wall clock, so an iteration lasts one
    // second plus the request time.
    var remainingSeconds by remember(account) { mutableIntStateOf(0) }
    // True while a bind confirmation or result query is running; the dialog cannot be closed meanwhile
    var dismissable by remember(account) { mutableStateOf(false) }

    // Handles every status result, whether it comes from the poll loop, the confirm button or the
    // query button.
    fun handleStatusResponse(response: WxMiniLoginStatusResponse?) {
        // A response that arrives after the global account has changed must not touch this dialog
        // or log anyone in.
        if (GlobalViewModel.instance.stateFlow.value.account != account) return
        if (response == null) {
            statusText = "绑定结果为空，请重新查询"
            return
        }
        miniStatus = response
        // A CONFIRMED response with a token completes the flow; without a token, the user is
        // switched to querying for the credential.
        if (response.status == "CONFIRMED") {
            response.token?.let {
                GlobalViewModel.instance.login(it)
                onBound()
                return
            }
            checking = true
            statusText = "绑定已完成，请查询结果以取得登录凭证"
        }
    }

    // Changing the account or refreshKey cancels the running loop and starts a new QR request.
    LaunchedEffect(account, refreshKey) {
        // Clears the previous attempt so the UI shows the loading state rather than a stale code
        // or status.
        submitting = true
        loginResponse = null
        miniStatus = null
        statusText = ""
        checking = false
        val result = withContext(AppDispatchers.ioDispatcher) {
            val terminal = TerminalHolder.fetchTerminal()
            userRepository.createWxBinding(WxLoginCreateRequest(terminal))
        }
        // The QR result is discarded if the user switched accounts during the request.
        if (GlobalViewModel.instance.stateFlow.value.account != account) return@LaunchedEffect
        result
            .onSuccess { loginResponse = it }
            .onFailure { statusText = it.message ?: "二维码生成失败，请重试" }
        submitting = false
        // On failure the error text is already set, so there is nothing left to poll.
        val response = loginResponse ?: return@LaunchedEffect
        if (response.sceneId.isBlank() || response.qrCodeBase64.isBlank()) {
            statusText = "二维码生成失败，请重试"
            return@LaunchedEffect
        }
        // For example, expireSeconds of 120 allows at most 120 poll iterations.
        remainingSeconds = response.expireSeconds
        // Poll once per second until the QR code expires or the scan state changes
        while (remainingSeconds > 0 && (miniStatus == null || miniStatus?.status == "WAIT_WECHAT")) {
            delay(1000L)
            remainingSeconds--
            val status = withContext(AppDispatchers.ioDispatcher) {
                userRepository.pollWxMiniLoginStatus(WxMiniLoginChallengeRequest(response.sceneId))
            }
            status
                .onSuccess {
                    statusText = ""
                    // Any status other than WAIT_WECHAT, such as BIND_READY or BIND_BLOCKED, ends
                    // the loop at the next condition check.
                    handleStatusResponse(it)
                }
                .onFailure { statusText = it.message ?: "查询暂时失败，正在重试" }
        }
        // The expiry message appears only if the scan state never advanced; a loop that ended
        // because the status changed leaves the text alone.
        if (remainingSeconds <= 0 && (miniStatus == null || miniStatus?.status == "WAIT_WECHAT")) {
            statusText = "二维码已过期，请重新生成"
        }
    }
    // Back press, outside clicks and onDismissRequest are all ignored while a confirm or query
    // request runs.
    Dialog(
        onDismissRequest = {
            if (!dismissable) {
                onDismiss()
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !dismissable,
            dismissOnClickOutside = !dismissable,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Width is capped at 520dp but otherwise fills the window, because the platform default
        // width is turned off.
        Surface(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            tonalElevation = 10.dp,
            shadowElevation = 20.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)),
        ) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                MobileCompatibleText(
                    text = "绑定微信",
                    style = MaterialTheme.typography.titleLarge,
                )
                if (submitting) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(28.dp)
                            .align(Alignment.CenterHorizontally),
                    )
                }
                // Before the first status arrives, the dialog is treated as still waiting for a
                // WeChat scan.
                val waitingWechat = miniStatus == null || miniStatus?.status == "WAIT_WECHAT"
                if (!submitting && waitingWechat) {
                    val qrBitmap = rememberDecodedImageBitmap(loginResponse?.qrCodeBase64.orEmpty())
                    // The image and its hints are hidden once the countdown reaches zero, leaving
                    // only the expiry message.
                    if (qrBitmap != null && remainingSeconds > 0) {
                        Image(
                            bitmap = qrBitmap,
                            contentDescription = "微信绑定二维码",
                            modifier = Modifier
                                .size(240.dp)
                                .align(Alignment.CenterHorizontally)
                                .background(Color.White)
                                .padding(8.dp),
                        )
                        // A blank official-account name falls back to a generic label.
                        MobileCompatibleText(
                            text = "请用微信扫一扫，关注或进入${loginResponse?.wxOaName.orEmpty().ifBlank { "服务号" }}。",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        MobileCompatibleText(
                            text = "扫码后请在电脑上确认账号处理方案。二维码剩余 $remainingSeconds 秒。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // After scanning, the server-supplied message replaces the QR code.
                if (!waitingWechat) {
                    MobileCompatibleText(
                        text = miniStatus?.message.orEmpty(),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                if (statusText.isNotBlank()) {
                    MobileCompatibleText(text = statusText, color = MaterialTheme.colorScheme.error)
                }
                if (dismissable) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
                // In BIND_READY the button sends the confirmation; once checking is set, it
                // queries the result.
                if (checking || miniStatus?.status == "BIND_READY") {
                    Button(
                        onClick = {
                            dismissable = true
                            statusText = ""
                            scope.launch {
                                // The request reuses the sceneId of the current QR code.
                                val request = WxMiniLoginChallengeRequest(loginResponse?.sceneId.orEmpty())
                                val result = withContext(AppDispatchers.ioDispatcher) {
                                    // checking is read when the request starts, so one press
                                    // performs exactly one of the two calls.
                                    if (checking) {
                                        userRepository.pollWxMiniLoginStatus(request)
                                    } else {
                                        userRepository.confirmMiniAppBinding(request)
                                    }
                                }
                                result
                                    .onSuccess {
                                        // handleStatusResponse may set checking back to true when
                                        // CONFIRMED arrives without a token.
                                        checking = false
                                        handleStatusResponse(it)
                                    }
                                    .onFailure {
                                        // After a failed call the confirmation may or may not have
                                        // taken effect, so the next press queries the result
                                        // instead of confirming again.
                                        checking = true
                                        statusText = "${it.message ?: "请求未完成"}，请先查询绑定结果。"
                                    }
                                // Re-enables the buttons and dismissal whatever the outcome.
                                dismissable = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !dismissable,
                    ) {
                        MobileCompatibleText(if (checking) "查询绑定结果" else "确认绑定并按上述方案处理账号")
                    }
                }
                // Explains that a blocked binding left both accounts untouched.
                if (miniStatus?.status == "BIND_BLOCKED") {
                    MobileCompatibleText("本次未合并账号，也未删除记录。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Regenerating is disabled while a QR request or a button request is running;
                    // the increment restarts the effect.
                    TextButton(onClick = { refreshKey++ }, enabled = !submitting && !dismissable) {
                        MobileCompatibleText("重新生成")
                    }
                    // Closing is blocked while a confirm or query request runs, matching the
                    // dialog's dismiss rules.
                    TextButton(onClick = onDismiss, enabled = !dismissable) {
                        MobileCompatibleText("关闭")
                    }
                }
            }
        }
    }
}
