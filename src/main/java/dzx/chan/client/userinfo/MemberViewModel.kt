/*
 * Turns account intents into copy-based updates of one shared UserInfoState flow and runs each
 * server call in viewModelScope, usually on the IO dispatcher. Three counters keep old results out
 * of the state. refreshCounter guards everything started through launchLoad. requestId is bumped
 * by desktop purchase, downgrade preview, confirm, cancel and retry. orderRequestId is bumped by
 * the mobile preview. Each task is handed the number current at launch; PurchaseRunner shows the
 * check, comparing it and the user id before writing. Setting pendingOrderNo starts or stops a
 * status poll, and a SUCCESS poll reloads the user and member info.
 */
package dzx.chan.client.userinfo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chan.client.AppDispatchers
import app.chan.client.GlobalViewModel
import chan.client.api.UserRepository
import dzx.chan.client.api.data.MemberPaymentRequest
import dzx.chan.client.api.data.MemberPaymentStatusResponse
import dzx.chan.client.api.data.MemberPayType
import dzx.chan.client.api.data.MemberPurchasePreview
import dzx.chan.client.api.data.MemberPurchaseRequest
import dzx.chan.client.api.data.MemberWithdrawRequest
import dzx.chan.client.api.data.MemberWithdrawResponse
import dzx.chan.client.api.data.PaymentStatus
import dzx.chan.client.api.data.UserUpdateEmailRequest
import dzx.chan.client.api.data.UserUpdateNickNameRequest
import dzx.chan.client.api.data.UserUpdatePhoneRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Account and membership: profile, password, member info, plans and logs, purchase, payment status,
 * cancel and points withdrawal, all through [UserRepository]. Results of an older request or of a
 * previous account are dropped.
 */
internal class MemberViewModel(userRepository: UserRepository) : ViewModel() {

    /**
     * Repository alias that the nested fetchers and runners call through viewModel.api.
     */
    val api = userRepository
    /**
     * Left non-private because task objects handed this view model, such as PurchaseRunner, write
     * to it directly; screens read uiState.
     */
    val mutableUiState = MutableStateFlow(UserInfoState())
    val uiState = mutableUiState.asStateFlow()

    /**
     * Each of these is a bound method reference, so its wrapper object is built once here and kept
     * alive by the reference; PaymentStatusFetcher calls paymentStatusLoader during polling.
     */
    val changeLogLoader = ChangeLogListRef(userRepository)::changeLogList
    val downgradePreviewLoader = DowngradePreviewRef(userRepository)::downgradePreview
    val purchasePreviewLoader = PurchasePreviewRef(userRepository)::purchasePreview
    val paymentStatusLoader = QueryPaymentStatusRef(userRepository)::queryPaymentStatus
    val orderPaymentCancel = CancelPaymentRef(userRepository)::cancelPayment
    val purchaseAction = PurchaseRequestLambda(userRepository)::purchaseSuspend

    /**
     * Reads GlobalViewModel.account on every call, so comparing an id captured at launch with a
     * later call detects an account switch; accountProvider is the same lambda.
     */
    val currentUserIdProvider: () -> String = { GlobalViewModel.account }
    val accountProvider: () -> String = currentUserIdProvider

    /** Version of the latest member request (preview, purchase, cancel). */
    var requestId = 0L
    /**
     * Kept apart from requestId, so loading a mobile preview does not make an in-flight purchase
     * stale, and the other way round.
     */
    var orderRequestId = 0L
    /**
     * Changed only by resetPendingRefresh; launchLoad compares against it before applying any
     * result.
     */
    var refreshCounter = 0L
        private set
    var lastUser: Pair<String?, Long>? = null
    /**
     * Pairs the account with its epoch, so a new session of the same account still differs from a
     * pair captured before it.
     */
    val resolvedUser: Pair<String, Long> get() = GlobalViewModel.stateFlow.value.let { it.account to it.accountEpoch }

    /**
     * Holds at most one poll; pollPaymentStatus cancels the previous job before starting another.
     */
    private var paymentPollJob: Job? = null

    /** The order whose payment is awaited; setting it (re)starts polling its status, null stops it. */
    var pendingOrderNo: String? = null
        set(value) {
            // The field is stored first; a blank order number counts as null and cancels polling,
            // while assigning the same order again restarts its poll.
            field = value
            if (value.isNullOrBlank()) paymentPollJob?.cancel() else pollPaymentStatus(value)
        }

    init {
        // The collector gets this view model, so it can react to each new account/epoch pair for
        // as long as viewModelScope lives.
        viewModelScope.launch { AccountPairFlow(GlobalViewModel.stateFlow).collect(OnPairChangedCollector(this@MemberViewModel)) }
    }

    /** Another account (or a new session of it): nothing of the previous one is kept or applied. */
    fun resetPendingRefresh() {
        // Bumping all three counters makes every request captured under the old numbers mismatch.
        // Clearing pendingOrderNo cancels the poll before the state is reset to defaults.
        refreshCounter++
        requestId++
        orderRequestId++
        pendingOrderNo = null
        mutableUiState.value = UserInfoState()
    }

    /**
     * Maps each intent to a synchronous state update or to a launched task; intents not listed
     * fall through to Unit and change nothing.
     */
    fun handleIntent(intent: AccountIntent) {
        when (intent) {
            AccountIntent.Load, AccountIntent.Refresh -> load()
            // Logging out is done by logging in again with an anonymous token.
            AccountIntent.Logout -> GlobalViewModel.login(GlobalViewModel.anonymousToken())
            is AccountIntent.BeginUpdateProfileField -> mutableUiState.update {
                val info = it.userInfo
                val current = when (intent.field) {
                    ProfileField.Phone -> info?.phone
                    ProfileField.NickName -> info?.nickName
                    ProfileField.Email -> info?.email
                }
                it.copy(editingField = intent.field, profileDraft = current.orEmpty(), profileErrorMessage = "")
            }
            is AccountIntent.ChangeProfileFieldValue -> mutableUiState.update {
                // Truncates to the field's maxLength, so with a limit of 11 a pasted 13-character
                // value keeps its first 11; with no field being edited, take(value.length) keeps
                // the whole value.
                it.copy(profileDraft = intent.value.take(it.editingField?.maxLength ?: intent.value.length), profileErrorMessage = "")
            }
            AccountIntent.Submit -> updateProfileField()
            is AccountIntent.ChangePasswordValue -> mutableUiState.update {
                // Field keys are matched as plain strings; an unknown key returns the state
                // unchanged.
                when (intent.field) {
                    "currentPwd" -> it.copy(currentPwd = intent.value, changePwdErrorMessage = "")
                    "newPwd" -> it.copy(newPwd = intent.value, changePwdErrorMessage = "")
                    "confirmNewPwd" -> it.copy(confirmNewPwd = intent.value, changePwdErrorMessage = "")
                    else -> it
                }
            }
            is AccountIntent.SelectWithdrawAccount -> mutableUiState.update {
                // Copies the chosen saved account into the three bank fields; the points amount is
                // left as typed.
                it.copy(withdrawBankName = intent.account.bankName, withdrawAccountNo = intent.account.accountNo, withdrawAccountName = intent.account.accountName)
            }
            is AccountIntent.ChangeWithdrawValue -> mutableUiState.update {
                when (intent.field) {
                    "points" -> it.copy(withdrawPoints = intent.value)
                    "bankName" -> it.copy(withdrawBankName = intent.value)
                    "accountNo" -> it.copy(withdrawAccountNo = intent.value)
                    "accountName" -> it.copy(withdrawAccountName = intent.value)
                    else -> it
                }
            }
            is AccountIntent.PurchaseMember -> handleIntent(AccountIntent.DesktopPurchase(intent.planCode, intent.payType, downgrade = false))
            is AccountIntent.DesktopPurchase -> {
                // Pre-incrementing means any earlier purchase, preview or cancel now holds an
                // older version than requestId. The downgrade-preview loading flag is raised for a
                // purchase too.
                val version = ++requestId
                mutableUiState.update { it.copy(isLoadingDowngradePreview = true, memberErrorMessage = "") }
                // The user id is captured now, before the coroutine runs, so a later account
                // switch can be noticed by comparison.
                viewModelScope.launch { PurchaseFlowTask(intent, version, this@MemberViewModel, currentUserIdProvider()).runSuspend() }
            }
            is AccountIntent.PreviewDowngrade -> {
                val version = ++requestId
                mutableUiState.update { it.copy(isLoadingDowngradePreview = true, memberErrorMessage = "") }
                viewModelScope.launch { DowngradePreviewTask(version, this@MemberViewModel, currentUserIdProvider(), intent).runSuspend() }
            }
            is AccountIntent.LoadMobileMemberPreview -> {
                val version = ++orderRequestId
                val planCode = intent.planCode
                // The version is bumped even when planCode is null, so a preview started earlier
                // no longer carries the latest number while the preview is cleared at once.
                if (planCode == null) {
                    mutableUiState.update { it.copy(mobileMemberPreview = null, isLoadingMobileMemberPreview = false, mobileMemberPreviewError = "") }
                } else {
                    mutableUiState.update { it.copy(isLoadingMobileMemberPreview = true, mobileMemberPreviewError = "") }
                    // The coroutine's own scope is passed in, so work the updater starts belongs
                    // to this launch.
                    viewModelScope.launch { PurchaseResultUpdater(version, this@MemberViewModel, accountProvider(), intent, planCode).runSuspend(this) }
                }
            }
            // The points downgrade the user has confirmed (PurchaseFlowTask keeps it as a draft).
            AccountIntent.Confirm -> uiState.value.downgradeDraft?.let { draft ->
                submitPurchase(draft.preview.planCode, draft.payType, confirmedDowngrade = true, downgradeDraft = draft)
            }
            // Without a pending order, Cancel does nothing.
            AccountIntent.Cancel -> pendingOrderNo?.let { orderNo ->
                val version = ++requestId
                mutableUiState.update { it.copy(isCancellingPayment = true) }
                viewModelScope.launch { PaymentCancelTask(version, this@MemberViewModel, currentUserIdProvider(), orderNo).runSuspend() }
            }
            // Retry resends the stored mobile request unchanged through PurchaseRunner; with no
            // stored request it does nothing.
            AccountIntent.Retry -> uiState.value.activeMobilePaymentRequest?.let { request ->
                val version = ++requestId
                mutableUiState.update { it.copy(isPurchasingMember = true) }
                viewModelScope.launch { PurchaseRunner(version, this@MemberViewModel, request, currentUserIdProvider()).runSuspend(this) }
            }
            // Closing only stops local polling and hides the payment views; no cancel request
            // reaches the server.
            AccountIntent.Dismiss, AccountIntent.Close -> {
                pendingOrderNo = null
                mutableUiState.update { it.copy(activeQrPayment = null, activeMobilePayment = null, isCancellingPayment = false) }
            }
            else -> Unit
        }
    }

    /** Submits a purchase (or a downgrade with its draft); [runPurchase] drops a stale result. */
    fun submitPurchase(
        planCode: String,
        payType: MemberPayType,
        confirmedDowngrade: Boolean,
        downgradeDraft: MemberDowngradeDraft? = null,
        changePreview: MemberPurchasePreview? = null,
    ) {
        // Taking a new version here makes results of older purchase-related calls stale.
        val version = ++requestId
        val userId = currentUserIdProvider()
        mutableUiState.update {
            // A confirmed downgrade removes the draft at once, so a second Confirm finds no draft
            // and submits nothing.
            it.copy(isPurchasingMember = true, memberErrorMessage = "", downgradeDraft = if (confirmedDowngrade) null else it.downgradeDraft)
        }
        viewModelScope.launch {
            // The mobile flag comes from the draft and is false when there is none.
            runPurchase(planCode, payType, downgradeDraft, version, userId, downgradeDraft?.mobile ?: false, changePreview)
        }
    }

    /** Polls the order's payment status until it is final; only SUCCESS reloads the membership. */
    fun pollPaymentStatus(orderNo: String) {
        // Restarting for a new order stops polling for the old one.
        paymentPollJob?.cancel()
        val userId = currentUserIdProvider()
        paymentPollJob = viewModelScope.launch {
            while (isActive) {
                // Each round waits first, so the first query happens one interval after the call.
                delay(PAYMENT_POLL_INTERVAL_MS)
                val response = withContext(AppDispatchers.ioDispatcher) {
                    PaymentStatusFetcher(this@MemberViewModel, orderNo, false).runSuspend(this)
                }.getOrNull() ?: continue
                // If the account changed, polling ends without writing anything.
                if (userId != currentUserIdProvider()) return@launch
                // A blank server message keeps the previous payment message.
                mutableUiState.update { it.copy(paymentStatus = response.paymentStatus, paymentMessage = response.message.ifBlank { it.paymentMessage }) }
                when (response.paymentStatus) {
                    // On SUCCESS the payment views are cleared and memberActionSuccessVersion
                    // rises by one, so observers see each success even when the rest of the state
                    // looks the same.
                    PaymentStatus.SUCCESS -> {
                        mutableUiState.update {
                            it.copy(activeQrPayment = null, activeMobilePayment = null, memberActionSuccessVersion = it.memberActionSuccessVersion + 1)
                        }
                        ToasterViewModel.showSuccess(response.message.ifBlank { "支付成功" })
                        loadUserInfo()
                        refreshMemberInfo()
                        return@launch
                    }
                    // These final statuses end polling but leave the payment views open; other
                    // statuses keep it going.
                    PaymentStatus.CLOSED, PaymentStatus.EXPIRED, PaymentStatus.FAILED -> return@launch
                    else -> Unit
                }
            }
        }
    }

    /**
     * On success the info is also pushed into GlobalViewModel and the error is cleared; on failure
     * the old userInfo stays and the exception message is shown.
     */
    fun loadUserInfo() = launchLoad({ it.copy(isLoading = true, errorMessage = "") }, { UserInfoFetcher(this@MemberViewModel).runSuspend(this) }) { state, result ->
        result.getOrNull()?.let(GlobalViewModel::applyUserInfo)
        state.copy(isLoading = false, userInfo = result.getOrNull() ?: state.userInfo, errorMessage = result.exceptionOrNull()?.message.orEmpty())
    }

    /**
     * Unlike the other loads, success leaves memberErrorMessage as it was rather than clearing it.
     */
    fun refreshMemberInfo() = launchLoad({ it.copy(isLoadingMember = true) }, { MemberInfoRefresher(this@MemberViewModel).runWithScope(this) }) { state, result ->
        state.copy(isLoadingMember = false, memberInfo = result.getOrNull() ?: state.memberInfo, memberErrorMessage = result.exceptionOrNull()?.message ?: state.memberErrorMessage)
    }

    /**
     * Does nothing while logged out. The loads below run in parallel, and each writes only its own
     * fields when it returns.
     */
    private fun load() {
        if (!GlobalViewModel.isLoggedIn) return
        loadUserInfo()
        refreshMemberInfo()
        launchLoad({ it.copy(isLoadingMemberPlans = true) }, { MemberPlanListLoader(this@MemberViewModel).runWithScope(this) }) { state, result ->
            state.copy(isLoadingMemberPlans = false, memberPlans = result.getOrNull() ?: state.memberPlans)
        }
        launchLoad({ it.copy(isLoadingPointsHistory = true) }, { PointsLogFetcher(this@MemberViewModel).runSuspend(this) }) { state, result ->
            state.copy(isLoadingPointsHistory = false, pointsHistory = result.getOrNull() ?: state.pointsHistory, pointsHistoryErrorMessage = result.exceptionOrNull()?.message.orEmpty())
        }
        launchLoad({ it.copy(isLoadingWithdrawHistory = true) }, { WithdrawHistoryFetcher(this@MemberViewModel).runSuspend(this) }) { state, result ->
            state.copy(isLoadingWithdrawHistory = false, withdrawHistory = result.getOrNull() ?: state.withdrawHistory, withdrawHistoryErrorMessage = result.exceptionOrNull()?.message.orEmpty())
        }
        // Passing the state through unchanged means no loading flag is shown for these two lists.
        launchLoad({ it }, { WithdrawAccountListLoader(this@MemberViewModel).runWithScope(this) }) { state, result ->
            state.copy(withdrawAccounts = result.getOrNull() ?: state.withdrawAccounts)
        }
        launchLoad({ it }, { ReferralInviteLoader(this@MemberViewModel).runWithScope(this) }) { state, result ->
            state.copy(referralInvite = result.getOrNull() ?: state.referralInvite)
        }
        // Change history bypasses launchLoad; its job is handed the counter and account pair
        // captured here.
        val counter = refreshCounter
        val user = resolvedUser
        mutableUiState.update { it.copy(isLoadingMemberChangeHistory = true, memberChangeHistoryError = "") }
        viewModelScope.launch { ChangeLogRefreshJob(counter, this@MemberViewModel, user).runWithScope(this) }
    }

    /**
     * Runs [fetch] on the IO dispatcher and applies its result unless the account changed meanwhile;
     * [then] (reloads, toasts) runs once after, as `update` may run [apply] again.
     */
    private fun <T> launchLoad(
        start: (UserInfoState) -> UserInfoState,
        fetch: suspend CoroutineScope.() -> Result<T>,
        then: (Result<T>) -> Unit = {},
        apply: (UserInfoState, Result<T>) -> UserInfoState,
    ): Job {
        // The counter is taken before start runs; for example, if 3 is captured and
        // resetPendingRefresh makes it 4 before the fetch returns, neither apply nor then runs.
        val counter = refreshCounter
        // start is applied synchronously, so loading flags show before the coroutine is scheduled.
        mutableUiState.update(start)
        return viewModelScope.launch {
            val result = withContext(AppDispatchers.ioDispatcher) { fetch() }
            if (counter == refreshCounter) {
                mutableUiState.update { apply(it, result) }
                then(result)
            }
        }
    }

    /** Saves the edited phone, nickname or email. */
    fun updateProfileField() {
        // A snapshot is taken; the draft sent is the one present at submit time.
        val state = uiState.value
        val field = state.editingField ?: return
        // Ignores a second submit while one is in flight.
        if (state.isUpdatingProfileField) return
        launchLoad({ it.copy(isUpdatingProfileField = true, profileErrorMessage = "") }, {
            UserUpdateFetcher(this@MemberViewModel, field, state.profileDraft.trim()).runSuspend(this)
        }, { if (it.isSuccess) loadUserInfo() }) { current, result ->
            if (result.isSuccess) {
                current.copy(isUpdatingProfileField = false, editingField = null, profileDraft = "", profileSuccessVersion = current.profileSuccessVersion + 1)
            } else {
                current.copy(isUpdatingProfileField = false, profileErrorMessage = result.exceptionOrNull()?.message ?: "修改失败")
            }
        }
    }

    /** Changes the password (or sets a first one when the account has none). */
    fun changePassword() {
        val state = uiState.value
        if (state.isChangingPassword) return
        // Only the match of the two new entries is checked locally; anything else is left to the
        // server.
        if (state.newPwd != state.confirmNewPwd) {
            mutableUiState.update { it.copy(changePwdErrorMessage = "两次输入的密码不一致") }
            return
        }
        // Without loaded user info the account is treated as already having a password, so the
        // change path is used.
        val isChange = state.userInfo?.hasLoginPassword ?: true
        launchLoad({ it.copy(isChangingPassword = true, changePwdErrorMessage = "") }, { ChangePasswordTask(isChange, this@MemberViewModel, state).runSuspend() }, { if (it.isSuccess) loadUserInfo() }) { current, result ->
            if (result.isSuccess) {
                current.copy(isChangingPassword = false, currentPwd = "", newPwd = "", confirmNewPwd = "", changePwdSuccessVersion = current.changePwdSuccessVersion + 1)
            } else {
                current.copy(isChangingPassword = false, changePwdErrorMessage = result.exceptionOrNull()?.message ?: "修改密码失败")
            }
        }
    }

    /** Asks for a points withdrawal to the entered bank account; the server decides whether it is paid out. */
    fun withdrawPoints() {
        val state = uiState.value
        // "  120 " parses to 120. Text that is not a number, or a value of zero or below, returns
        // silently with no message.
        val amount = state.withdrawPoints.trim().toLongOrNull()
        if (state.isWithdrawingPoints || amount == null || amount <= 0) return
        // After a successful request a full load() refreshes the balance-related lists; failure
        // only shows a warning.
        launchLoad({ it.copy(isWithdrawingPoints = true, memberErrorMessage = "") }, { WithdrawFetcher(this@MemberViewModel, amount, state).runSuspend(this) }, { result ->
            result.onSuccess { ToasterViewModel.showSuccess("提现申请已提交") }.onFailure { ToasterViewModel.showWarning(it.message ?: "提现失败") }
            if (result.isSuccess) load()
        }) { current, result ->
            current.copy(isWithdrawingPoints = false, withdrawPoints = if (result.isSuccess) "" else current.withdrawPoints, memberErrorMessage = result.exceptionOrNull()?.message.orEmpty())
        }
    }

    /** Stops the renewal of the current level. */
    fun cancelRenewal() = launchLoad({ it }, { RenewalCanceller(this@MemberViewModel).runSuspend(this) }, { result ->
        result.onSuccess { ToasterViewModel.showSuccess("已取消续费"); refreshMemberInfo() }.onFailure { ToasterViewModel.showWarning(it.message ?: "取消续费失败") }
    }) { current, _ -> current }


    /**
     * Chooses the repository call by the field being edited; each request carries the trimmed
     * draft.
     */
    private class UserUpdateFetcher(
        private val viewModel: MemberViewModel,
        private val field: ProfileField,
        private val value: String,
    ) {
        suspend fun runSuspend(scope: CoroutineScope): Result<Unit> =
            when (field) {
                ProfileField.Phone -> viewModel.api.updatePhone(UserUpdatePhoneRequest(value))
                ProfileField.NickName -> viewModel.api.updateNickName(UserUpdateNickNameRequest(value))
                ProfileField.Email -> viewModel.api.updateEmail(UserUpdateEmailRequest(value))
            }
    }

    /**
     * The bank fields come from the state snapshot taken when withdrawPoints was called, trimmed,
     * with the account type fixed to BANK.
     */
    private class WithdrawFetcher(
        private val viewModel: MemberViewModel,
        private val amount: Long,
        private val state: UserInfoState,
    ) {
        suspend fun runSuspend(scope: CoroutineScope): Result<MemberWithdrawResponse> =
            viewModel.api.withdrawMember(
                MemberWithdrawRequest(
                    points = amount,
                    accountType = "BANK",
                    bankName = state.withdrawBankName.trim(),
                    accountNo = state.withdrawAccountNo.trim(),
                    accountName = state.withdrawAccountName.trim(),
                ),
            )
    }

    /**
     * The flag picks a direct repository query; polling passes false and goes through the bound
     * paymentStatusLoader.
     */
    private class PaymentStatusFetcher(
        private val viewModel: MemberViewModel,
        private val orderNo: String,
        private val useQueryForValidation: Boolean,
    ) {
        suspend fun runSuspend(scope: CoroutineScope): Result<MemberPaymentStatusResponse> =
            if (useQueryForValidation) {
                viewModel.api.queryMemberPaymentStatus(MemberPaymentRequest(orderNo = orderNo))
            } else {
                viewModel.paymentStatusLoader(MemberPaymentRequest(orderNo = orderNo))
            }
    }

    /**
     * Resends a stored mobile purchase request and, if the reply is usable, shows the payment and
     * starts polling its order.
     */
    private class PurchaseRunner(
        private val version: Long,
        private val viewModel: MemberViewModel,
        private val request: MemberPurchaseRequest,
        private val userId: String,
    ) {
        suspend fun runSuspend(scope: CoroutineScope) {
            // The finally block runs on success, failure, early return and cancellation alike.
            try {
                val result = withContext(AppDispatchers.ioDispatcher) {
                    viewModel.api.purchaseMember(request)
                }
                // A newer purchase was started or the signed-in user changed meanwhile.
                if (version != viewModel.requestId || userId != viewModel.currentUserIdProvider()) {
                    return
                }
                // A reply is usable only with a non-blank order number and a mobile payment
                // action; anything else, a null reply included, asks the user to order again.
                result.onSuccess { response ->
                    if (response != null &&
                        response.orderNo.isNotBlank() &&
                        !response.mobilePaymentAction.isNullOrBlank()
                    ) {
                        viewModel.mutableUiState.update {
                            it.copy(
                                isPurchasingMember = false,
                                activeMobilePayment = response,
                                mobilePaymentLaunchVersion = it.mobilePaymentLaunchVersion + 1,
                                paymentMessage = response.paymentMessage.ifBlank {
                                    it.paymentMessage
                                },
                            )
                        }
                        // Polling is started directly, so pendingOrderNo is not set by this path.
                        viewModel.pollPaymentStatus(response.orderNo)
                    } else {
                        viewModel.mutableUiState.update {
                            it.copy(
                                memberErrorMessage = "移动支付参数已失效，请重新下单",
                                isPurchasingMember = false,
                            )
                        }
                    }
                }.onFailure { throwable ->
                    viewModel.mutableUiState.update {
                        it.copy(
                            memberErrorMessage = throwable.message ?: "重新打开支付失败",
                            isPurchasingMember = false,
                        )
                    }
                }
            } finally {
                // Only the latest purchase may clear the in-flight flag.
                if (version == viewModel.requestId) {
                    viewModel.mutableUiState.update {
                        it.copy(
                            isPurchasingMember = false,
                        )
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * The wait comes before each query, so with the request time added, rounds are at least
         * two seconds apart.
         */
        const val PAYMENT_POLL_INTERVAL_MS = 2_000L
    }
}
