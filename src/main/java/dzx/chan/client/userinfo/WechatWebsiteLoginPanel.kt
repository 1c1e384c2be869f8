/*
 * Builds the login dialog and its WeChat website-authorization panel, and runs the coroutine flow
 * that turns an authorization challenge into a login. LoginPanel asks ApiClient for a challenge,
 * then either opens the system browser or hands the challenge to an override taken from the
 * composition locals, and polls the status until the challenge expires. When an in-app window
 * fetcher is provided, loginRace races that window against status polling. A CONFIRMED status with
 * a token is passed to GlobalViewModel.login. The outer dialog places the service-account QR or
 * the phone form on the left, driven by LoginByPhoneViewModel, beside LoginPanel on the right.
 */
package dzx.chan.client.userinfo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import chan.client.api.ApiClient
import dzx.chan.client.api.data.WxLoginStatusResponse
import dzx.chan.client.api.data.WxWebsiteLoginChallenge
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.UserTerminal
import app.chan.client.util.TerminalHolder
import dzx.chan.client.userinfo.ToasterViewModel as Toaster
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.compose.koinInject
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dzx.chan.client.ext.rememberDecodedImageBitmap
import org.koin.compose.viewmodel.koinViewModel

/**
 * Holds loginRace, the entry point that LoginPanel uses when only a window fetcher is provided.
 */
object WechatWebsiteLoginPanel {

    /**
     * Runs the challenge flow and returns the terminal login status, or null.
     *
     * - With [runWindow] and without [content]: races status polling against the auth window.
     *   A closed or failed window sets a message in [state] and yields null.
     * - Otherwise: polls the login status for the challenge's claim.
     */
    suspend fun loginRace(
        repository: ApiClient,
        challenge: WxWebsiteLoginChallenge,
        runWindow: (suspend (WxWebsiteLoginChallenge) -> WindowResult)?,
        state: MutableState<String>,
        content: (@Composable (WxWebsiteLoginChallenge, onCallbackReached: () -> Unit) -> Unit)?
    ): WxLoginStatusResponse? =
        if (runWindow != null && content == null) {
            // Both children run in this scope, so the scope cannot return until both have finished
            // or been cancelled.
            coroutineScope {
                val statusJob = async { pollLoginStatus(repository, challenge.claimId) }
                val windowJob = async { runWindow(challenge) }
                try {
                    select<WxLoginStatusResponse?> {
                        // If polling finishes first, its status is the result and the window job
                        // is cancelled in the finally block.
                        statusJob.onAwait { it }
                        windowJob.onAwait { result ->
                            when (result) {
                                WindowResult.CALLBACK_REACHED -> {
                                    // The window reached the callback; wait for the status result.
                                    statusJob.await()
                                }
                                WindowResult.CLOSED -> {
                                    // A closed window ends the race with null even though polling
                                    // may still be waiting; the caller reads the message from
                                    // state.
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
                    // pollLoginStatus only returns on a final status, so the losing job must be
                    // cancelled here or coroutineScope would wait on it indefinitely.
                    statusJob.cancel()
                    windowJob.cancel()
                }
            }
        } else {
            // On this path runWindow and state are ignored, and the result depends only on
            // polling.
            pollLoginStatus(repository, challenge.claimId)
        }
}

/**
 * Each local defaults to null. When one is provided, LoginPanel changes from the browser path to
 * inline content, an action, or an in-app window.
 */
val LocalChallengeContent = staticCompositionLocalOf<((@Composable (WxWebsiteLoginChallenge) -> Unit)?)> { null }
/**
 * The second parameter is a failure callback; LoginPanel passes one that sets actionFailed.
 */
val LocalChallengeAction = staticCompositionLocalOf<((@Composable (WxWebsiteLoginChallenge, () -> Unit) -> Unit)?)> { null }
/**
 * A null WindowResult from the fetcher is treated as FAILED by LoginPanel.
 */
val LocalChallengeFetcher = staticCompositionLocalOf<((suspend (WxWebsiteLoginChallenge) -> WindowResult?)?)> { null }

/**
 * Shared by the authorization card, the bottom button row and the dialog's left column, so all
 * three line up at the same width.
 */
private val CardWidth = 320.dp

private fun setMessageState(state: MutableState<String>, message: String) {
    state.value = message
}

// Polls every two seconds until the login has left the WAIT_WECHAT state.
private suspend fun pollLoginStatus(
    api: ApiClient,
    claimId: String
): WxLoginStatusResponse? {
    // A failed request (getOrNull gives null) counts as still waiting, so network errors never end
    // the loop. Only a non-waiting status or cancellation, such as the caller's timeout, stops it.
    while (true) {
        val response = api.pollWxWebsiteLoginStatus(claimId)
            .getOrNull()
        if (response != null && response.status != "WAIT_WECHAT") {
            return response
        }
        delay(2000)
    }
}

@Composable
fun LoginPanel(
    onCollapse: () -> Unit,
    onUseAccountLogin: () -> Unit
) {
    // All state that is remembered with the retryToken key is recreated whenever the token
    // changes, and this also restarts the LaunchedEffect below. The result is a fresh attempt with
    // no challenge and no error.
    val api = koinInject<ApiClient>()
    val contentOverride = LocalChallengeContent.current
    val fetcher = LocalChallengeFetcher.current
    val actionOverride = LocalChallengeAction.current
    var actionDismissed by remember { mutableStateOf(false) }
    // After the user dismisses the action, the panel falls back to the path chosen by
    // contentOverride and fetcher.
    val effectiveAction = if (actionDismissed) null else actionOverride
    val uriHandler = LocalUriHandler.current
    // Captured once so that a confirmed login is applied only if the account has not changed while
    // the flow was running.
    val account = remember { GlobalViewModel.account }
    // Starts at 1 when an override is present, so the flow begins at once. At 0 nothing starts
    // until the card's button increments the token.
    var retryToken by remember { mutableIntStateOf(if (contentOverride != null || effectiveAction != null) 1 else 0) }
    var challenge by remember(retryToken) { mutableStateOf<WxWebsiteLoginChallenge?>(null) }
    var openError by remember(retryToken) { mutableStateOf("") }
    var actionFailed by remember(retryToken) { mutableStateOf(false) }

    // Keyed on actionFailed as well, so the failure callback from the action re-runs this effect
    // and shows the error instead of polling again.
    LaunchedEffect(retryToken, actionFailed) {
        if (retryToken == 0) return@LaunchedEffect
        if (actionFailed) {
            challenge = null
            openError = "右栏无法加载微信授权，可重试或使用左侧扫码登录。"
            return@LaunchedEffect
        }
        // A failed request, or a challenge with expireSeconds of 0 or less, falls through to the
        // unavailable message in the run block.
        api.createWxWebsiteLoginChallenge(TerminalHolder.fetchTerminal())
            .getOrNull()
            ?.takeIf { it.expireSeconds > 0 }
            ?.let { next ->
                if (contentOverride == null && effectiveAction == null && fetcher == null &&
                    runCatching { uriHandler.openUri(next.authorizationUrl) }.isFailure) {
                    openError = "系统浏览器无法打开，可使用服务号扫码登录。"
                    return@LaunchedEffect
                }
                challenge = next
                // A local state that receives loginRace's window message; it is copied into
                // openError only when non-blank.
                val windowMessage = mutableStateOf("")
                // The challenge lifetime bounds the wait. For example, expireSeconds 120 gives
                // 120000 ms, and on timeout the status is null, which leads to the expired branch.
                withTimeoutOrNull(next.expireSeconds * 1000L) {
                    if (fetcher != null && contentOverride == null && effectiveAction == null) {
                        WechatWebsiteLoginPanel.loginRace(api, next, { c -> fetcher(c) ?: WindowResult.FAILED }, windowMessage, null)
                            .also { if (windowMessage.value.isNotBlank()) openError = windowMessage.value }
                    } else {
                        pollLoginStatus(api, next.claimId)
                    }
                }.let { status ->
                    currentCoroutineContext().ensureActive()
                    if (status?.status == "CONFIRMED" && status.token != null) {
                        // The token is applied only while the login dialog is still shown and for
                        // the account captured at first composition. Otherwise a confirmed status
                        // is dropped silently.
                        if (GlobalViewModel.stateFlow.value.showLoginDialog &&
                            GlobalViewModel.account == account
                        ) {
                            GlobalViewModel.login(status.token!!)
                            Toaster.showSuccess("登录成功!")
                            GlobalViewModel.resetSettings()
                        }
                    } else {
                        // Message precedence: the server's message, then any message already set
                        // (such as the window message), then the expired text.
                        challenge = null
                        openError = status?.message?.takeIf { it.isNotBlank() }
                            ?: openError.takeIf { it.isNotBlank() }
                            ?: "授权已过期，请重新发起。"
                    }
                }
            }
            ?: run {
                openError = "微信快捷登录暂不可用，可使用服务号扫码登录。"
            }
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Without overrides, the card shows the browser or in-app window flow; otherwise the
        // supplied composables render the challenge.
        if (contentOverride == null && effectiveAction == null) {
            Spacer(modifier = Modifier.height(22.dp))
            // opening is true after a start with no challenge and no error yet. It shows the
            // spinner and disables the button.
            WechatBrowserAuthorizationCard(
                inAppWindow = fetcher != null,
                opening = retryToken > 0 && challenge == null && openError.isBlank(),
                waiting = challenge != null,
                errorMessage = openError
            ) {
                retryToken++
            }
            Spacer(modifier = Modifier.height(8.dp))
        } else {
            challenge?.let { c ->
                if (effectiveAction != null) {
                    // The callback sets actionFailed, which re-runs the effect and replaces the
                    // challenge with an error.
                    effectiveAction(c) { actionFailed = true }
                } else {
                    contentOverride?.invoke(c)
                }
            }
            // Shown while the challenge request is in flight; with an override the flow starts
            // immediately, so there is no idle state here.
            if (challenge == null && openError.isBlank()) {
                Box(Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) {
                    Text("正在打开微信授权…")
                }
            }
            if (openError.isNotBlank()) {
                Text(
                    openError,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
                TextButton(onClick = { retryToken++ }) { Text("重试") }
                if (effectiveAction != null) {
                    // Drops the action for good in this composition and restarts, so the next
                    // attempt uses the fetcher or the browser path.
                    TextButton(onClick = { actionDismissed = true; retryToken++ }) {
                        Text(if (fetcher != null) "打开授权小窗" else "用系统浏览器授权")
                    }
                }
            }
        }
        Row(
            modifier = Modifier.widthIn(max = CardWidth).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = onCollapse) { Text("收起") }
            TextButton(onClick = onUseAccountLogin) { Text("账号登录") }
        }
    }
}

@Composable
private fun WechatBrowserAuthorizationCard(
    inAppWindow: Boolean,
    opening: Boolean,
    waiting: Boolean,
    errorMessage: String,
    onAuthorize: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    // Order matters: opening wins over an error, and an error wins over waiting, so a stale
    // challenge never hides a failure.
    val title = when {
        opening -> "正在打开微信授权"
        errorMessage.isNotBlank() -> "授权未完成"
        waiting -> "等待微信确认"
        inAppWindow -> "在授权小窗中确认"
        else -> "在浏览器中授权"
    }
    // An error always turns the button into retry; otherwise the label depends on the in-app
    // window and on whether a challenge is waiting.
    val buttonText = when {
        errorMessage.isNotBlank() -> "重试"
        inAppWindow && waiting -> "重新打开授权窗口"
        inAppWindow -> "打开微信授权"
        waiting -> "重新打开浏览器"
        else -> "打开系统浏览器"
    }

    Surface(
        modifier = Modifier
            .widthIn(max = CardWidth)
            .fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = colorScheme.surface,
        border = BorderStroke(1.dp, colorScheme.outlineVariant)
    ) {
        Column(
            modifier = Modifier
                .heightIn(min = 236.dp)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Surface(
                color = colorScheme.primaryContainer,
                shape = RoundedCornerShape(12.dp)
            ) {
                Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                    // A spinner replaces the globe icon for as long as a challenge is being opened
                    // or awaited.
                    if (opening || waiting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(
                            Icons.Outlined.Language,
                            contentDescription = null,
                            tint = colorScheme.onPrimaryContainer
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            Text(
                title,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(6.dp))
            // When there is no error, a fixed hint is shown in the error's place.
            Text(
                errorMessage.ifBlank { "完成微信确认后，返回缠论智解。" },
                color = colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(modifier = Modifier.height(20.dp))
            // Disabled only while opening. While waiting it stays enabled, so pressing it
            // increments retryToken and issues a new challenge.
            Button(
                onClick = onAuthorize,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp),
                enabled = !opening,
                shape = RoundedCornerShape(10.dp)
            ) {
                Text(buttonText)
                // The open-in-new icon is shown only for the system browser path and only when
                // there is no error.
                if (!inAppWindow && errorMessage.isBlank()) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}

/**
 * The login overlay: draws nothing until GlobalState.showLoginDialog. Left column: the service-account QR
 * (WECHAT) or account/phone + password + captcha (PHONE); right column: the WeChat website panel; a
 * register link under the form. Closing clears showLoginDialog; a confirmed login closes it through login(token).
 */
@Composable
fun WechatWebsiteLoginPanel() {
    // Collected here so the dialog leaves composition as soon as showLoginDialog turns false.
    val globalState by GlobalViewModel.stateFlow.collectAsState()
    if (!globalState.showLoginDialog) return
    val viewModel: LoginByPhoneViewModel = koinViewModel()
    val state by viewModel.uiState.collectAsState()
    var showRegister by remember { mutableStateOf(false) }
    var showWebsitePanel by remember { mutableStateOf(true) }
    DisposableEffect(viewModel) {
        // On entry, the left column starts the QR flow in WECHAT mode and requests a captcha in
        // any other mode.
        viewModel.onAction(if (viewModel.uiState.value.loginMode == LoginMode.WECHAT) LoginAction.StartWxLogin else LoginAction.RequestCaptcha)
        DisposeEffect(viewModel)
    }
    // The scene is polled every 2 s until it expires or is replaced.
    LaunchedEffect(state.wxSceneId) {
        if (state.wxSceneId.isBlank()) return@LaunchedEffect
        // Polls expireSeconds / 2 times, once every 2 s. For example, 300 s gives 150 polls; 1 s
        // gives 0, which is raised to 1. A new wxSceneId cancels this loop and starts a fresh one.
        repeat(maxOf(state.wxExpireSeconds / 2, 1)) {
            delay(2000)
            viewModel.onAction(LoginAction.PollWxStatus)
        }
    }
    // Clicks outside are ignored, so only the platform dismiss request or the close button clears
    // showLoginDialog.
    Dialog(
        onDismissRequest = { GlobalViewModel.showLoginWebsiteDialog(false) },
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
            Column(Modifier.padding(24.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("登录", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    IconButton(onClick = { GlobalViewModel.showLoginWebsiteDialog(false) }, content = LoginDialogByPhoneSingletons.closeIconLambda)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    Column(Modifier.width(CardWidth), horizontalAlignment = Alignment.CenterHorizontally) {
                        if (state.loginMode == LoginMode.WECHAT) {
                            Text("服务号扫码", style = MaterialTheme.typography.titleMedium)
                            Box(Modifier.size(200.dp), contentAlignment = Alignment.Center) {
                                // The decoded QR is shown when present. Otherwise a spinner
                                // appears only while a scene is running, and the box stays empty
                                // after a failure.
                                val qr = rememberDecodedImageBitmap(state.wxQrCodeBase64)
                                if (qr != null) Image(qr, contentDescription = "微信登录二维码") else if (state.isWxRunning) CircularProgressIndicator()
                            }
                            Text(state.wxStatusMessage, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                            // An expired (or failed) QR asks for a refresh: a new scene replaces it.
                            if (!state.isWxRunning) TextButton(onClick = { viewModel.onAction(LoginAction.StartWxLogin) }, content = LoginDialogByPhoneSingletons.reloadButtonLambda)
                            TextButton(onClick = { viewModel.onAction(LoginAction.SwitchLoginType(LoginMode.PHONE)) }) { Text("账号登录") }
                        } else {
                            // The first argument of InputChanged names the field ("phone",
                            // "password", "captcha") that the view model updates.
                            OutlinedTextField(state.phone, { viewModel.onAction(LoginAction.InputChanged("phone", it)) }, Modifier.fillMaxWidth(), placeholder = LoginDialogByPhoneSingletons.accountHintLambda, singleLine = true)
                            OutlinedTextField(state.password, { viewModel.onAction(LoginAction.InputChanged("password", it)) }, Modifier.fillMaxWidth(), placeholder = LoginDialogByPhoneSingletons.passwordHintLambda, singleLine = true, visualTransformation = PasswordVisualTransformation())
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(state.captchaCode, { viewModel.onAction(LoginAction.InputChanged("captcha", it)) }, Modifier.weight(1f), placeholder = LoginDialogByPhoneSingletons.captchaHintLambda, singleLine = true)
                                val captcha = rememberDecodedImageBitmap(state.captcha)
                                if (captcha != null) {
                                    // Tapping the captcha image requests a new one, as the reload
                                    // button does when no image is decoded.
                                    Image(captcha, contentDescription = "图形验证码", modifier = Modifier.height(48.dp).width(120.dp).clickable { viewModel.onAction(LoginAction.RequestCaptcha) })
                                } else {
                                    TextButton(onClick = { viewModel.onAction(LoginAction.RequestCaptcha) }, content = LoginDialogByPhoneSingletons.reloadButtonLambda)
                                }
                            }
                            if (state.message.isNotBlank()) Text(state.message, color = MaterialTheme.colorScheme.error)
                            // Disabled while a phone login is in progress, which prevents
                            // duplicate submissions.
                            Button(onClick = { viewModel.onAction(LoginAction.SubmitPhoneLogin) }, enabled = !state.isRunning, modifier = Modifier.fillMaxWidth()) { Text("登录") }
                            Row {
                                TextButton(onClick = { viewModel.onAction(LoginAction.SwitchLoginType(LoginMode.WECHAT)) }) { Text("服务号扫码") }
                                TextButton(onClick = { showRegister = true }) { Text("注册账号") }
                            }
                        }
                    }
                    if (showWebsitePanel) {
                        // onUseAccountLogin switches only the left column to PHONE mode; the
                        // website panel stays visible.
                        LoginPanel(
                            onCollapse = { showWebsitePanel = false },
                            onUseAccountLogin = { viewModel.onAction(LoginAction.SwitchLoginType(LoginMode.PHONE)) }
                        )
                    }
                }
            }
        }
    }
    // Always composed; visibility is controlled by showDialog, so closing the register dialog just
    // resets the flag.
    RegisterByPhoneDialog(showDialog = showRegister, onDismiss = { showRegister = false })
}
