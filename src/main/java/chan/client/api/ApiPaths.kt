/*
 * Collects the relative endpoint paths that the repositories pass to apiCall, grouped by area;
 * apiCall sends each one as a POST. The token-refresh path is not here because
 * UserRepository.refreshToken writes it literally, and the favorites list path comes from
 * FavoriteUtils.
 */
package chan.client.api

/**
 * Endpoint paths whose callers' repositories (UserRepository, AppRepository, FavoriteRepository,
 * FeedbackRepository) were missing from the tree; relative to the `/api` base. `{id}` is a path parameter.
 */
object ApiPaths {
    // session / user / config
    const val USER_CAPTCHA = "/user/captcha"
    const val USER_LOGIN_PHONE = "/user/login/phone"
    const val USER_REGISTER = "/user/register"
    const val USER_LOGIN_PWD = "/user/login/pwd"
    const val USER_REGISTER_PHONE = "/user/register/phone"
    const val USER_INFO = "/user/info"
    /**
     * fetchSyncState appends an includeNotifications and clientId query to this path when
     * notifications are wanted.
     */
    const val USER_SYNC_STATE = "/user/sync/state"
    const val USER_CONFIG_SNAPSHOT = "/user/config/snapshot"
    /**
     * saveUserConfig posts here with an X-Expected-Account header naming the session's account.
     */
    const val USER_CONFIG_SAVE = "/user/config/save"
    const val USER_UPDATE_PHONE = "/user/update/phone"
    const val USER_UPDATE_NICKNAME = "/user/update/nickname"
    const val USER_UPDATE_EMAIL = "/user/update/email"
    const val USER_PASSWORD_SET = "/user/password/set"
    const val USER_PASSWORD_CHANGE = "/user/password/change"

    // WeChat sign-in and binding
    const val WX_LOGIN_CREATE = "/user/wx/login/create"
    /**
     * Called with needLogin false, as are the website challenge and its status below.
     */
    const val WX_LOGIN_STATUS = "/user/wx/login/status"
    const val WX_WEBSITE_CHALLENGE = "/user/wx/website/challenge"
    const val WX_WEBSITE_STATUS = "/user/wx/website/status"
    /**
     * Binding, unlike the login steps above, is called with needLogin left true.
     */
    const val WX_BIND_CREATE = "/user/wx/bind/create"
    const val WX_MINI_STATUS = "/user/wx/mini/status"
    const val WX_MINI_CONFIRM_BINDING = "/user/wx/mini/confirm-binding"

    // member / points / payment
    const val MEMBER_INFO = "/member/info"
    const val MEMBER_PLANS = "/member/plans"
    /**
     * Both previews send the plan code in a MemberDowngradePreviewRequest body.
     */
    const val MEMBER_PURCHASE_PREVIEW = "/member/purchase/preview"
    const val MEMBER_DOWNGRADE_PREVIEW = "/member/downgrade/preview"
    const val MEMBER_PURCHASE = "/member/purchase"
    /**
     * purchaseMember2 posts the same MemberPurchaseRequest here that purchaseMember sends to the
     * plain purchase path.
     */
    const val MEMBER_PURCHASE_MOBILE = "/member/purchase/mobile"
    const val MEMBER_PAYMENT_STATUS = "/member/payment/status"
    const val MEMBER_PAYMENT_CANCEL = "/member/payment/cancel"
    const val MEMBER_RENEWAL_CANCEL = "/member/renewal/cancel"
    const val MEMBER_CHANGE_LOG_LIST = "/member/change-log/list"
    const val MEMBER_POINTS_LOG = "/member/points/log"
    const val MEMBER_WITHDRAW = "/member/withdraw"
    const val MEMBER_WITHDRAW_ACCOUNTS = "/member/withdraw/accounts"
    const val MEMBER_WITHDRAW_HISTORY = "/member/withdraw/history"
    const val MEMBER_REFERRAL_INVITE = "/member/referral/invite"

    // favorites
    const val FAVORITE_ADD = "/favorite/add"
    /**
     * Every favorite change in this group, add included, goes out with an X-Expected-Account
     * header.
     */
    const val FAVORITE_REMOVE = "/favorite/remove"
    const val FAVORITE_PIN = "/favorite/pin"
    const val FAVORITE_SORT = "/favorite/sort"
    const val FAVORITE_GROUPS = "/favorite/groups"

    // feedback
    const val FEEDBACK_SUMMARY = "/user/feedback/summary"
    const val FEEDBACK_PAGE = "/user/feedback"
    /**
     * apiCall passes paths through unchanged and does not fill {id} itself.
     */
    const val FEEDBACK_DETAIL = "/user/feedback/{id}"
    const val FEEDBACK_READ = "/user/feedback/{id}/read"
    const val FEEDBACK_COMMIT = "/user/feedback/commit"

    // trade-point alerts and rules
    const val ALERT_LIST = "/trade-point/alert/list"
    /**
     * The count comes back as a Long.
     */
    const val ALERT_UNREAD_COUNT = "/trade-point/alert/unread-count"
    const val ALERT_READ = "/trade-point/alert/read"
    const val ALERT_READ_ALL = "/trade-point/alert/read-all"
    const val ALERT_DELETE = "/trade-point/alert/delete"
    /**
     * Takes the same filter request as the alert list and answers with a Long.
     */
    const val ALERT_DELETE_FILTERED = "/trade-point/alert/delete-filtered"
    const val RULE_LIST = "/trade-point/rule/list"
    const val RULE_SAVE = "/trade-point/rule/save"
    const val RULE_DELETE = "/trade-point/rule/delete"
    /**
     * Preview and save take the same batch request and return the same batch response type.
     */
    const val RULE_BATCH_PREVIEW = "/trade-point/rule/batch/preview"
    const val RULE_BATCH_SAVE = "/trade-point/rule/batch/save"

    // app
    const val APP_VERSION_LATEST = "/app/version/latest"
    const val APP_COMMUNITY_QRCODE = "/app/community/qrcode"
}
