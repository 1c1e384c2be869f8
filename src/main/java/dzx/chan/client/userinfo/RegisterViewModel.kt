/*
 * Keeps a registration form's fields, captcha data, busy flag and error text in one immutable
 * state object, which the screen observes through a read-only StateFlow. The screen sends
 * RegisterAction values to onAction, which edits a field, reloads the captcha, submits, or clears
 * the message. Submitting first checks the input locally. It then sends the form and terminal info
 * to the repository on the IO dispatcher. Success logs in through GlobalViewModel; failure reloads
 * the captcha and shows the error text.
 */
package dzx.chan.client.userinfo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chan.client.GlobalViewModel
import chan.client.api.UserRepository
import dzx.chan.client.api.data.UserRegisterRequest
import app.chan.client.AppDispatchers
import app.chan.client.util.TerminalHolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RegisterViewModel(private val api: UserRepository) : ViewModel() {

    /**
     * Every change goes through update on this private flow, while the screen reads only the
     * read-only state view.
     */
    private val mutableState: MutableStateFlow<RegisterByPhoneState> =
            MutableStateFlow(RegisterByPhoneState())
    val state: StateFlow<RegisterByPhoneState> = mutableState.asStateFlow()

    /**
     * Only captcha loads are tracked here, so a new load cancels one still in flight; the register
     * coroutine is not stored.
     */
    private var loadJob: Job? = null

    /**
     * 验证用户注册的输入信息
     *
     * 规则：
     * 1. 昵称不能为空
     * 2. 昵称长度不能少于4
     * 3. 密码长度不能少于6
     * 4. 两次输入的密码必须一致
     */
    fun validateInput(): Boolean {
        val curState = state.value
        // Rules are checked in order, and the first one that fails sets its message and returns
        // false, so only one error shows at a time. For example, nickname "abc" with mismatched
        // passwords reports only the length message.
        return when {
            curState.nickName.isBlank() -> {
                mutableState.update {
                    it.copy(errorMessage = "昵称不能为空")
                }
                false
            }

            // Blank names were caught above, and length counts every character, so "ab c" (length
            // 4) passes.
            curState.nickName.length < 4 -> {
                mutableState.update {
                    it.copy(errorMessage = "昵称长度必须为4-24")
                }
                false
            }

            curState.password.length < 6 -> {
                mutableState.update {
                    it.copy(errorMessage = "密码长度必须为6~24")
                }
                false
            }

            curState.password != curState.confirmPassword -> {
                mutableState.update {
                    it.copy(errorMessage = "两次输入的密码不一致")
                }
                false
            }

            else -> {
                // A pass clears any earlier message so no stale error stays on screen.
                mutableState.update {
                    it.copy(errorMessage = "")
                }
                true // 输入验证通过
            }
        }
    }

    fun onAction(action: RegisterAction) {

        when (action) {
            is RegisterAction.RefreshCaptcha -> {
                fetchCaptcha()
            }

            is RegisterAction.UpdateField -> {
                // An unknown field name changes no field, but the error is still cleared below.
                when (action.field) {
                    "nickName" -> {
                        mutableState.update { it.copy(nickName = action.value) }
                    }

                    "confirmPassword" -> {
                        mutableState.update { it.copy(confirmPassword = action.value) }
                    }

                    "captcha" -> {
                        mutableState.update { it.copy(captcha = action.value) }
                    }

                    "password" -> {
                        mutableState.update { it.copy(password = action.value) }
                    }
                }
                // Any edit clears the error, so the message goes away once the user starts
                // correcting input.
                mutableState.update { it.copy(errorMessage = "") }
            }

            is RegisterAction.Submit -> register()

            is RegisterAction.ClearAction -> {
                clearMessage()
            }
        }
    }

    private fun fetchCaptcha() {
        // Cancelling first stops an older, slower response from overwriting a newer captcha.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val result = withContext(AppDispatchers.ioDispatcher) {
                api.fetchCaptcha()
            }
            // On a null body the previous captcha stays in place; a failure is shown.
            if (result.isFailure) mutableState.update { it.copy(errorMessage = "验证码获取失败，请检查网络后重试") }
            // The key is stored together with the image so that the key sent at registration
            // matches the picture the user read.
            if (result.isSuccess) {
                val result = result.getOrNull()
                if (result != null) {
                    mutableState.update {
                        it.copy(
                                captchaKey = result.key,
                                captchaImg = result.base64Img,
                                captchaExpireSeconds = result.expireSeconds
                        )
                    }

                }
            }
        }
    }

    private fun register() {
        // Snapshot taken before launching, so the request carries these values even if the user
        // keeps typing during the call.
        val state = state.value
        // Because of short-circuiting, validation runs only when no submit is running, and
        // isRunning blocks a second submission.
        if (!state.isRunning && validateInput()) {
            viewModelScope.launch {
                mutableState.update { it.copy(isRunning = true) }
                val result = withContext(AppDispatchers.ioDispatcher) {
                    val info = TerminalHolder.fetchTerminal()
                    api.register(
                            data = UserRegisterRequest(
                                    nickName = state.nickName,
                                    password = state.password,
                                    captcha = state.captcha,
                                    captchaKey = state.captchaKey,
                                    terminal = info
                            )
                    )
                }

                if (result.isSuccess) {
                    val token = result.getOrNull()
                    // A success with a null token skips login and only clears the busy flag below.
                    if (token != null) {
                        GlobalViewModel.instance.login(token)
                        ToasterViewModel.showSuccess("注册成功!")
                        GlobalViewModel.instance.resetSettings()
                    }

                    mutableState.update { it.copy(isRunning = false) }
                }

                // A failure replaces the captcha, since the one used may no longer be accepted,
                // and falls back to "注册失败" when the exception has no message.
                result.exceptionOrNull()?.let { error ->
                    //注册失败，刷新验证码
                    fetchCaptcha()

                    mutableState.update {
                        it.copy(
                                isRunning = false,
                                errorMessage = error.message ?: "注册失败"
                        )
                    }
                }
            }
        }
    }

    /**
     * Used by ClearAction; it has the same effect as the clearing done on field edits.
     */
    private fun clearMessage() {
        mutableState.update { it.copy(errorMessage = "") }
    }
}
