/*
 * Wraps server calls as suspend functions that return Result, nearly all through the inline
 * apiCall, which POSTs a body and unwraps the response data. apiCall uses the authed client unless
 * a token is passed, in which case it uses the plain client with a Bearer header. needLogin goes
 * on to HttpClientUtil.execute, and in this class it is false only for captcha, phone login,
 * registration and the WeChat login steps. refreshToken alone calls execute directly, on the plain
 * client, with needLogin taken from its caller. Failures, including null data for any type except
 * Unit, come back as a failed Result.
 */
package chan.client.api

import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.CaptchaResponse
import dzx.chan.client.api.data.FavoriteListResponse
import dzx.chan.client.api.data.MemberChangeLogResponse
import dzx.chan.client.api.data.MemberDowngradePreview
import dzx.chan.client.api.data.MemberDowngradePreviewRequest
import dzx.chan.client.api.data.MemberInfoResponse
import dzx.chan.client.api.data.MemberPaymentRequest
import dzx.chan.client.api.data.MemberPaymentStatusResponse
import dzx.chan.client.api.data.MemberPlanResponse
import dzx.chan.client.api.data.MemberPointsLogResponse
import dzx.chan.client.api.data.MemberPurchasePreview
import dzx.chan.client.api.data.MemberPurchaseRequest
import dzx.chan.client.api.data.MemberPurchaseResponse
import dzx.chan.client.api.data.MemberReferralInviteResponse
import dzx.chan.client.api.data.MemberWithdrawAccountResponse
import dzx.chan.client.api.data.MemberWithdrawHistoryResponse
import dzx.chan.client.api.data.MemberWithdrawRequest
import dzx.chan.client.api.data.MemberWithdrawResponse
import dzx.chan.client.api.data.RefreshTokenRequest
import dzx.chan.client.api.data.Token
import dzx.chan.client.api.data.TradePointAlertDeleteRequest
import dzx.chan.client.api.data.TradePointAlertFilterRequest
import dzx.chan.client.api.data.TradePointAlertReadRequest
import dzx.chan.client.api.data.TradePointAlertResponse
import dzx.chan.client.api.data.TradePointAlertRuleBatchRequest
import dzx.chan.client.api.data.TradePointAlertRuleBatchResponse
import dzx.chan.client.api.data.TradePointAlertRuleIdRequest
import dzx.chan.client.api.data.TradePointAlertRuleResponse
import dzx.chan.client.api.data.TradePointAlertRuleSaveRequest
import dzx.chan.client.api.data.UserChangePwdRequest
import dzx.chan.client.api.data.UserConfigMutationResponse
import dzx.chan.client.api.data.UserConfigSaveRequest
import dzx.chan.client.api.data.UserConfigSnapshotResponse
import dzx.chan.client.api.data.UserInfoResponse
import dzx.chan.client.api.data.UserLoginByPhoneRequest
import dzx.chan.client.api.data.UserRegisterRequest
import dzx.chan.client.api.data.UserSetPwdRequest
import dzx.chan.client.api.data.UserSyncStateResponse
import dzx.chan.client.api.data.UserTerminal
import dzx.chan.client.api.data.UserUpdateEmailRequest
import dzx.chan.client.api.data.UserUpdateNickNameRequest
import dzx.chan.client.api.data.UserUpdatePhoneRequest
import dzx.chan.client.api.data.WxLoginCreateRequest
import dzx.chan.client.api.data.WxLoginCreateResponse
import dzx.chan.client.api.data.WxLoginStatusRequest
import dzx.chan.client.api.data.WxLoginStatusResponse
import dzx.chan.client.api.data.WxMiniLoginChallengeRequest
import dzx.chan.client.api.data.WxMiniLoginStatusResponse
import dzx.chan.client.api.data.WxWebsiteLoginChallenge
import dzx.chan.client.api.data.WxWebsiteLoginClaim
import io.ktor.http.HttpMethod

/** The same surface under the name some callers use. */
typealias ApiClient = UserRepository

/**
 * POST [body] to [path] and unwrap the envelope; null data is a failure (except for Unit). With a
 * [token] the call goes out on the plain client with that Bearer token.
 */
suspend inline fun <reified T : Any> apiCall(
    path: String,
    body: Any? = null,
    needLogin: Boolean = true,
    token: String? = null,
    headers: Map<String, String> = emptyMap(),
    timeoutMs: Long = 15_000L,
): Result<T> {
    // A null or blank token, even one made only of spaces, keeps the authed client and adds no
    // Authorization header.
    val client = if (token.isNullOrBlank()) AuthHttpClient.authedClient else AuthHttpClient.plainClient
    // Map plus lets the Bearer value replace any Authorization entry already in headers.
    val allHeaders = if (token.isNullOrBlank()) headers else headers + ("Authorization" to "Bearer $token")
    // Asking execute for T? lets null data arrive here as a value; a failure from execute skips
    // the block and passes through unchanged.
    return HttpClientUtil.execute<T?>(client, path, needLogin, HttpMethod.Post, body, timeoutMs, allHeaders).mapCatching {
        // Unit endpoints succeed whatever data comes back, and the cast runs only when T is Unit.
        // For any other type, null data throws, and mapCatching turns that into a failed Result
        // with the message 响应数据为空.
        @Suppress("UNCHECKED_CAST")
        if (T::class == Unit::class) Unit as T else it ?: throw IllegalStateException("响应数据为空")
    }
}

/**
 * Sign-in, account, settings, WeChat, membership and trade-point alert calls (api-surface.md §2.1-2.3, 2.12).
 */
class UserRepository {

    // session / account
    suspend fun refreshToken(needLogin: Boolean): Result<Token> {
        // A missing or blank refresh token leaves refresh null, and execute is still called, with
        // a null body.
        val refresh = AuthHttpClient.getToken()?.refreshToken?.takeIf { it.isNotBlank() }
        // Goes out on the plain client, unlike apiCall's default, and turns null data into a
        // failure the same way apiCall does.
        return HttpClientUtil.execute<Token?>(AuthHttpClient.plainClient, "/user/refresh/token", needLogin, HttpMethod.Post, refresh?.let { RefreshTokenRequest(it) })
            .mapCatching { it ?: throw IllegalStateException("响应数据为空") }
    }
    /**
     * Captcha, phone login and registration run with needLogin false.
     */
    suspend fun fetchCaptcha(): Result<CaptchaResponse> = apiCall(ApiPaths.USER_CAPTCHA, needLogin = false)
    suspend fun loginByPhone(request: UserLoginByPhoneRequest): Result<Token> = apiCall(ApiPaths.USER_LOGIN_PHONE, request, needLogin = false)
    suspend fun register(data: UserRegisterRequest): Result<Token> = apiCall(ApiPaths.USER_REGISTER, data, needLogin = false)
    /**
     * With a token, the request uses that Bearer token on the plain client; without one, it uses
     * the authed client.
     */
    suspend fun fetchUserInfo(token: String? = null): Result<UserInfoResponse> = apiCall(ApiPaths.USER_INFO, token = token)
    /**
     * Builds the query into the path. true with a null clientId gives
     * ?includeNotifications=true&clientId= with an empty value, and false sends the bare path.
     */
    suspend fun fetchSyncState(includeNotifications: Boolean, clientId: String?): Result<UserSyncStateResponse> =
        apiCall(if (includeNotifications) "${ApiPaths.USER_SYNC_STATE}?includeNotifications=true&clientId=${clientId.orEmpty()}" else ApiPaths.USER_SYNC_STATE)
    suspend fun fetchConfigSnapshot(): Result<UserConfigSnapshotResponse> = apiCall(ApiPaths.USER_CONFIG_SNAPSHOT)
    /** [account] and [epoch] name the session the save was made in; the server checks the account. */
    suspend fun saveUserConfig(request: UserConfigSaveRequest, account: String, epoch: Long): Result<UserConfigMutationResponse> =
        apiCall(ApiPaths.USER_CONFIG_SAVE, request, headers = mapOf("X-Expected-Account" to account))
    /**
     * These account updates return Unit, so they succeed whatever data comes back.
     */
    suspend fun updatePhone(request: UserUpdatePhoneRequest): Result<Unit> = apiCall(ApiPaths.USER_UPDATE_PHONE, request)
    suspend fun updateNickName(request: UserUpdateNickNameRequest): Result<Unit> = apiCall(ApiPaths.USER_UPDATE_NICKNAME, request)
    suspend fun updateEmail(request: UserUpdateEmailRequest): Result<Unit> = apiCall(ApiPaths.USER_UPDATE_EMAIL, request)
    suspend fun setPassword(request: UserSetPwdRequest): Result<Unit> = apiCall(ApiPaths.USER_PASSWORD_SET, request)
    suspend fun changePassword(request: UserChangePwdRequest): Result<Unit> = apiCall(ApiPaths.USER_PASSWORD_CHANGE, request)
    /**
     * Unlike FavoriteRepository.fetchFavorites, this always takes the non-cursor path with no
     * body, writes no file and records no account.
     */
    suspend fun fetchFavorites(token: String? = null): Result<FavoriteListResponse> = apiCall(FavoriteUtils.getFavoriteListPath(false), token = token)

    // WeChat
    suspend fun createWxLogin(request: WxLoginCreateRequest): Result<WxLoginCreateResponse> = apiCall(ApiPaths.WX_LOGIN_CREATE, request, needLogin = false)
    /**
     * Like createWxLogin, runs with needLogin false.
     */
    suspend fun fetchWxLoginStatus(request: WxLoginStatusRequest): Result<WxLoginStatusResponse> = apiCall(ApiPaths.WX_LOGIN_STATUS, request, needLogin = false)
    /**
     * Wraps the terminal in a WxLoginCreateRequest, the same body type that createWxLogin takes.
     */
    suspend fun createWxWebsiteLoginChallenge(terminal: UserTerminal): Result<WxWebsiteLoginChallenge> =
        apiCall(ApiPaths.WX_WEBSITE_CHALLENGE, WxLoginCreateRequest(terminal), needLogin = false)
    /**
     * The claimId, wrapped in WxWebsiteLoginClaim, is the only body.
     */
    suspend fun pollWxWebsiteLoginStatus(claimId: String): Result<WxLoginStatusResponse> =
        apiCall(ApiPaths.WX_WEBSITE_STATUS, WxWebsiteLoginClaim(claimId), needLogin = false)
    /**
     * Binding takes the login-create request but keeps needLogin true.
     */
    suspend fun createWxBinding(request: WxLoginCreateRequest): Result<WxLoginCreateResponse> = apiCall(ApiPaths.WX_BIND_CREATE, request)
    suspend fun pollWxMiniLoginStatus(request: WxMiniLoginChallengeRequest): Result<WxMiniLoginStatusResponse> = apiCall(ApiPaths.WX_MINI_STATUS, request)
    /**
     * Confirmation posts the same challenge request that the status poll above uses.
     */
    suspend fun confirmMiniAppBinding(request: WxMiniLoginChallengeRequest): Result<WxMiniLoginStatusResponse> = apiCall(ApiPaths.WX_MINI_CONFIRM_BINDING, request)

    // member / points / payment
    suspend fun getMemberInfo(): Result<MemberInfoResponse> = apiCall(ApiPaths.MEMBER_INFO)
    suspend fun fetchMemberPlans(): Result<List<MemberPlanResponse>> = apiCall(ApiPaths.MEMBER_PLANS)
    /**
     * Reuses MemberDowngradePreviewRequest to carry the plan code to the purchase preview.
     */
    suspend fun memberPurchasePreview(planCode: String): Result<MemberPurchasePreview> = apiCall(ApiPaths.MEMBER_PURCHASE_PREVIEW, MemberDowngradePreviewRequest(planCode))
    suspend fun memberDowngradePreview(planCode: String): Result<MemberDowngradePreview> = apiCall(ApiPaths.MEMBER_DOWNGRADE_PREVIEW, MemberDowngradePreviewRequest(planCode))
    suspend fun purchaseMember(request: MemberPurchaseRequest): Result<MemberPurchaseResponse> = apiCall(ApiPaths.MEMBER_PURCHASE, request)
    /**
     * Same request and response as purchaseMember, sent to the mobile purchase path.
     */
    suspend fun purchaseMember2(request: MemberPurchaseRequest): Result<MemberPurchaseResponse> = apiCall(ApiPaths.MEMBER_PURCHASE_MOBILE, request)
    suspend fun memberPaymentStatus(request: MemberPaymentRequest): Result<MemberPaymentStatusResponse> = apiCall(ApiPaths.MEMBER_PAYMENT_STATUS, request)
    /**
     * Delegates to memberPaymentStatus, so both calls hit the same path.
     */
    suspend fun queryMemberPaymentStatus(request: MemberPaymentRequest): Result<MemberPaymentStatusResponse> = memberPaymentStatus(request)
    suspend fun memberPaymentCancel(request: MemberPaymentRequest): Result<MemberPaymentStatusResponse> = apiCall(ApiPaths.MEMBER_PAYMENT_CANCEL, request)
    /**
     * Sent with no body, and the result is Unit.
     */
    suspend fun cancelRenewalCurrentLevel(): Result<Unit> = apiCall(ApiPaths.MEMBER_RENEWAL_CANCEL)
    suspend fun memberChangeLogList(): Result<List<MemberChangeLogResponse>> = apiCall(ApiPaths.MEMBER_CHANGE_LOG_LIST)
    suspend fun getMemberPointsLogs(): Result<List<MemberPointsLogResponse>> = apiCall(ApiPaths.MEMBER_POINTS_LOG)
    suspend fun withdrawMember(request: MemberWithdrawRequest): Result<MemberWithdrawResponse> = apiCall(ApiPaths.MEMBER_WITHDRAW, request)
    suspend fun listWithdrawAccounts(): Result<List<MemberWithdrawAccountResponse>> = apiCall(ApiPaths.MEMBER_WITHDRAW_ACCOUNTS)
    suspend fun getWithdrawHistory(): Result<List<MemberWithdrawHistoryResponse>> = apiCall(ApiPaths.MEMBER_WITHDRAW_HISTORY)
    suspend fun getReferralInviteQrcode(): Result<MemberReferralInviteResponse> = apiCall(ApiPaths.MEMBER_REFERRAL_INVITE)

    // trade-point alerts and rules
    suspend fun getTradePointAlerts(request: TradePointAlertFilterRequest): Result<List<TradePointAlertResponse>> = apiCall(ApiPaths.ALERT_LIST, request)
    /**
     * The count arrives as a Long; null data fails, as it does for any non-Unit type.
     */
    suspend fun getUnreadTradePointAlertCount(): Result<Long> = apiCall(ApiPaths.ALERT_UNREAD_COUNT)
    suspend fun markTradePointAlertRead(request: TradePointAlertReadRequest): Result<Unit> = apiCall(ApiPaths.ALERT_READ, request)
    /**
     * Sent with no body, unlike the single-alert read above.
     */
    suspend fun markAllTradePointAlertsRead(): Result<Unit> = apiCall(ApiPaths.ALERT_READ_ALL)
    /**
     * The delete and rule-changing calls take an optional token; when one is given, they go out on
     * the plain client under that Bearer token.
     */
    suspend fun deleteTradePointAlert(request: TradePointAlertDeleteRequest, token: String? = null): Result<Unit> = apiCall(ApiPaths.ALERT_DELETE, request, token = token)
    /**
     * Answers with a Long, and deleting by filter reuses the list's filter request.
     */
    suspend fun deleteFilteredAlerts(request: TradePointAlertFilterRequest, token: String? = null): Result<Long> = apiCall(ApiPaths.ALERT_DELETE_FILTERED, request, token = token)
    suspend fun getTradePointAlertRules(): Result<List<TradePointAlertRuleResponse>> = apiCall(ApiPaths.RULE_LIST)
    suspend fun saveTradePointAlertRule(request: TradePointAlertRuleSaveRequest, token: String? = null): Result<TradePointAlertRuleResponse> =
        apiCall(ApiPaths.RULE_SAVE, request, token = token)
    suspend fun deleteTradePointAlertRule(request: TradePointAlertRuleIdRequest, token: String? = null): Result<Unit> = apiCall(ApiPaths.RULE_DELETE, request, token = token)
    /**
     * Preview and batch save post the same request and parse the same response type.
     */
    suspend fun previewTradePointAlertRules(request: TradePointAlertRuleBatchRequest, token: String? = null): Result<TradePointAlertRuleBatchResponse> =
        apiCall(ApiPaths.RULE_BATCH_PREVIEW, request, token = token)
    suspend fun saveTradePointAlertRuleBatch(request: TradePointAlertRuleBatchRequest, token: String? = null): Result<TradePointAlertRuleBatchResponse> =
        apiCall(ApiPaths.RULE_BATCH_SAVE, request, token = token)
}
