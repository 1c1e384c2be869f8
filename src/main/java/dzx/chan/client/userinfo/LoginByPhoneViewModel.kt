/*
 * Runs a login screen with two modes: account or phone login with a server-issued captcha, and
 * WeChat login through a QR code whose status is polled. Every UI event enters through onAction
 * and changes one MutableStateFlow, which is exposed read-only as uiState. Repository calls run on
 * the IO dispatcher inside viewModelScope, and their onSuccess and onFailure results are written
 * back into that state. Three job fields let the captcha, QR and poll requests be cancelled or
 * kept from running twice. Polling does not repeat by itself: each PollWxStatus action sends one
 * status request, so the caller must keep sending it once a scene id exists.
 */
package dzx.chan.client.userinfo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chan.client.AppDispatchers
import app.chan.client.GlobalViewModel
import app.chan.client.util.LogHolder
import app.chan.client.util.TerminalHolder
import dzx.chan.client.userinfo.ToasterViewModel as Toaster
import chan.client.api.UserRepository
import dzx.chan.client.api.data.UserLoginByPhoneRequest
import dzx.chan.client.api.data.WxLoginCreateRequest
import dzx.chan.client.api.data.WxLoginStatusRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginByPhoneViewModel(
    private val apiService: UserRepository,
) : ViewModel() {

    val logger = LogHolder.LoggerFactory.create("LoginByPhoneViewModel")

    /**
     * Every write goes through update, so coroutine callbacks always copy from the latest state
     * and never from a stale snapshot.
     */
    private val mutableUiState = MutableStateFlow(LoginByPhoneState())
    val uiState = mutableUiState.asStateFlow()
    /**
     * Cancelled before each new captcha request, so the previous request is cancelled and only the
     * latest one is meant to set captchaKey and the image.
     */
    private var captchaJob: Job? = null
    /**
     * Cancelled when switching to phone mode, on reset, and before a new QR request.
     */
    private var qrJob: Job? = null
    /**
     * Checked by pollWxLoginStatus so that status requests never overlap.
     */
    private var statusPollJob: Job? = null


     /**
      * Checks run in order (phone, then captcha, then password length) and only the first failure
      * is reported. For example, a blank phone with the password "123" shows only the phone
      * message. Success clears the message.
      */
     fun validateInput(): Boolean {
        val currentState = uiState.value
         if (currentState.phone.isBlank()) {
             mutableUiState.update { it.copy(message = "账号/手机号不能为空") }
             return false
         } else if (currentState.captchaCode.isBlank()) {
             mutableUiState.update { it.copy(message = "验证码不能为空") }
             return false
         } else if (currentState.password.length < 6) {
             mutableUiState.update { it.copy(message = "密码长度不能少于6位") }
             return false
         }
         mutableUiState.update { it.copy(message = "") }
         return true
    }

    fun onAction(action: LoginAction){
        when(action){
            is LoginAction.InputChanged->{
                // An unknown field name changes no input but still clears the message below.
                when(action.field){
                    "phone"-> mutableUiState.update { it.copy(phone = action.value) }
                    "captcha"-> mutableUiState.update { it.copy(captchaCode = action.value) }
                    "password"-> mutableUiState.update { it.copy(password = action.value) }
                }
                mutableUiState.update { it.copy(message = "") }
            }
            is LoginAction.SubmitPhoneLogin->{
                loginByPhone(action)
            }
            is LoginAction.SwitchLoginType -> {
                // Leaving WeChat mode stops QR creation and polling. Switching to WeChat leaves
                // any captcha job running.
                if (action.loginMode == LoginMode.PHONE) {
                    qrJob?.cancel()
                    statusPollJob?.cancel()
                }
                // isWxLoginCompleted becomes true in phone mode and false in WeChat mode. The QR
                // handlers only apply results while it is false in WeChat mode, so they ignore a
                // WeChat attempt the user has left.
                mutableUiState.update {
                    it.copy(
                        loginMode = action.loginMode,
                        isWxRunning = if (action.loginMode == LoginMode.PHONE) false else it.isWxRunning,
                        isWxLoginCompleted = action.loginMode == LoginMode.PHONE,
                        message = ""
                    )
                }
                // Reads the state after the update above. WeChat asks for a new QR only when no
                // scene id is held, and phone mode fetches a captcha only when none has been
                // fetched yet.
                if (action.loginMode == LoginMode.WECHAT && uiState.value.wxSceneId.isBlank()) {
                    startWxLogin()
                } else if (action.loginMode == LoginMode.PHONE && uiState.value.captchaKey.isBlank()) {
                    requestCaptcha()
                }
            }
            is LoginAction.ResetLogin -> {
                // Clearing wxSceneId and setting completed makes pending and later poll results
                // fail their scene or completion checks.
                qrJob?.cancel()
                statusPollJob?.cancel()
                mutableUiState.update {
                    it.copy(
                        isWxRunning = false,
                        wxSceneId = "",
                        wxQrCodeBase64 = "",
                        isWxLoginCompleted = true,
                    )
                }
            }
            LoginAction.LoginScreenEvent -> {
                GlobalViewModel.setReady(true)
            }
            is LoginAction.RequestCaptcha -> requestCaptcha()
            is LoginAction.StartWxLogin -> startWxLogin()
            is LoginAction.PollWxStatus -> pollWxLoginStatus()
        }
    }

    //手机号登录
    private fun loginByPhone(action: LoginAction.SubmitPhoneLogin){
        // Snapshot taken before validation. validateInput only changes the message, so the request
        // is sent with the same values that were validated.
        val c = uiState.value
        // isRunning blocks a second submit while one is in flight, and validation is skipped while
        // it is set.
        if (!c.isRunning&&validateInput()) {
            mutableUiState.update { it.copy(isRunning = true) }
            viewModelScope.launch {
                withContext(AppDispatchers.ioDispatcher){
                    apiService.loginByPhone(
                        UserLoginByPhoneRequest(
                            phone = c.phone,
                            password = c.password,
                            captcha = c.captchaCode,
                            captchaKey = c.captchaKey,
                            terminal = TerminalHolder.fetchTerminal()
                        )
                    )
                }.onSuccess {response->
                    if (response!=null){
                        // Resets the WeChat-related flags so that a later switch to WeChat mode
                        // starts from a clean state.
                        mutableUiState.update { it.copy(isRunning = false, loginMode = LoginMode.PHONE, isWxLoginCompleted = true, message = "") }
                        GlobalViewModel.login(response)
                        GlobalViewModel.resetSettings()
                        Toaster.showSuccess(message = "登录成功!")
                        logger.i { "expiresIn = ${response.expiresIn}, expiresAt = ${response.expiresAt}" }
                    } else {
                        // A null response only clears the busy flag and shows no message.
                        mutableUiState.update { it.copy(isRunning = false) }
                    }
                }.onFailure {
                    // After a failed login a new captcha is fetched, so the next attempt sends a
                    // new captchaKey.
                    requestCaptcha()
                    mutableUiState.update { it.copy(isRunning = false) }
                }
            }
        }
    }


    //服务端获取验证码
    private fun requestCaptcha(){
        captchaJob?.cancel()
        captchaJob = viewModelScope.launch {
            withContext(AppDispatchers.ioDispatcher) {
                apiService.fetchCaptcha()
            }.onSuccess {response->
                if (response!=null){
                    // A null response leaves the old captcha in place without any message.
                    mutableUiState.update { it.copy(
                        captchaKey = response.key,
                        captcha = response.base64Img,
                        captchaExpireSeconds = response.expireSeconds
                    ) }
                }
            }.onFailure {
                mutableUiState.update { it.copy(message = "验证码获取失败，请检查网络后重试") }
            }
        }
    }

    //请求微信登录二维码
    private fun startWxLogin() {
        val currentState = uiState.value
        // isWxRunning stays true from here until the response is handled, which blocks a second QR
        // request.
        if (currentState.isWxRunning) return
        qrJob?.cancel()
        // Clears the old QR and expiry so the UI shows only the progress text while waiting.
        mutableUiState.update {
            it.copy(
                isWxRunning = true,
                wxSceneId = "",
                wxQrCodeBase64 = "",
                wxStatusMessage = "正在生成微信登录二维码...",
                wxExpireSeconds = 0,
                isWxLoginCompleted = false,
            )
        }
        qrJob = viewModelScope.launch {
            withContext(AppDispatchers.ioDispatcher) {
                apiService.createWxLogin(
                    WxLoginCreateRequest(terminal = TerminalHolder.fetchTerminal())
                )
            }.onSuccess { response ->
                if (response != null) {
                    // The QR is applied only if the user is still in WeChat mode and has not
                    // completed or reset the login. Otherwise only the busy flag is cleared.
                    mutableUiState.update { current ->
                        if (current.loginMode == LoginMode.WECHAT && !current.isWxLoginCompleted) {
                            current.copy(
                                isWxRunning = false,
                                wxSceneId = response.sceneId,
                                wxQrCodeBase64 = response.qrCodeBase64,
                                wxOaName = response.wxOaName,
                                wxStatusMessage = "请使用微信扫码关注后进入服务号",
                                wxExpireSeconds = response.expireSeconds,
                                message = "",
                            )
                        } else {
                            current.copy(isWxRunning = false)
                        }
                    }
                } else {
                    // A null response while still in WeChat mode shows a retry message and zeroes
                    // the expiry.
                    mutableUiState.update { current ->
                        if (current.loginMode == LoginMode.WECHAT && !current.isWxLoginCompleted) {
                            current.copy(
                                isWxRunning = false,
                                wxStatusMessage = "二维码生成失败，请稍后重试",
                                wxExpireSeconds = 0,
                            )
                        } else {
                            current.copy(isWxRunning = false)
                        }
                    }
                }
            }.onFailure {
                // A failed request clears the busy flag in both branches, so startWxLogin can be
                // called again.
                mutableUiState.update { current ->
                    if (current.loginMode == LoginMode.WECHAT && !current.isWxLoginCompleted) {
                        current.copy(
                            isWxRunning = false,
                            wxStatusMessage = "二维码生成失败，请检查网络后重试",
                            wxExpireSeconds = 0,
                        )
                    } else {
                        current.copy(isWxRunning = false)
                    }
                }
            }
        }
    }

    //轮询微信登录状态
    private fun pollWxLoginStatus() {
        // Captured so the response can be matched to the scene it was requested for.
        val sceneId = uiState.value.wxSceneId
        // There is nothing to poll without a QR scene or after login has completed.
        if (sceneId.isBlank() || uiState.value.isWxLoginCompleted) return
        // Repeated poll actions are dropped while a request is active rather than queued.
        if (statusPollJob?.isActive == true) return
        statusPollJob = viewModelScope.launch {
            withContext(AppDispatchers.ioDispatcher) {
                apiService.fetchWxLoginStatus(WxLoginStatusRequest(sceneId = sceneId))
            }.onSuccess { status ->
                if (status != null) {
                    // Re-read after the request. The result counts only if the global login dialog
                    // is still shown and the mode, scene id and completion flag still match.
                    // Otherwise it is dropped.
                    val currentState = uiState.value
                    if (
                        GlobalViewModel.stateFlow.value.showLoginDialog &&
                        currentState.loginMode == LoginMode.WECHAT &&
                        currentState.wxSceneId == sceneId &&
                        !currentState.isWxLoginCompleted
                    ) {
                        val loginToken = status.token
                        // Only the status "CONFIRMED" together with a non-null token logs in.
                        if (status.status == "CONFIRMED" && loginToken != null) {
                            GlobalViewModel.login(loginToken)
                            Toaster.showSuccess(message = "登录成功!")
                            // Setting completed makes the next poll action return early, which
                            // ends polling.
                            mutableUiState.update { current ->
                                current.copy(wxStatusMessage = "登录成功", isWxLoginCompleted = true)
                            }
                            GlobalViewModel.resetSettings()
                        } else {
                            // Any other status shows the server message, or wxOaName when the
                            // message is blank.
                            mutableUiState.update { current ->
                                current.copy(wxStatusMessage = status.message.ifBlank { current.wxOaName })
                            }
                        }
                    }
                }
            }
        }
    }

}
