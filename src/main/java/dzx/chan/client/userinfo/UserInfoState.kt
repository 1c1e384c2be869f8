/*
 * Holds the whole user-info UI state in one immutable value. It covers the loaded profile, the
 * password-change form, inline profile-field editing, and membership info with plans and
 * histories. It also covers points withdrawal input and the progress of purchases, downgrades and
 * payments. As a data class it is updated with copy, and equality compares every field, so any
 * change gives an unequal state. Each area has its own loading flag and error text, so one area
 * can load or fail while the others keep their data.
 */
package dzx.chan.client.userinfo

import androidx.compose.runtime.Stable
import dzx.chan.client.api.data.MemberChangeLogResponse
import dzx.chan.client.api.data.MemberDowngradePreview
import dzx.chan.client.api.data.MemberInfoResponse
import dzx.chan.client.api.data.MemberPlanResponse
import dzx.chan.client.api.data.MemberPointsLogResponse
import dzx.chan.client.api.data.MemberPurchasePreview
import dzx.chan.client.api.data.MemberPurchaseRequest
import dzx.chan.client.api.data.MemberPurchaseResponse
import dzx.chan.client.api.data.MemberReferralInviteResponse
import dzx.chan.client.api.data.MemberWithdrawAccountResponse
import dzx.chan.client.api.data.MemberWithdrawHistoryResponse
import dzx.chan.client.api.data.PaymentStatus
import dzx.chan.client.api.data.UserInfoResponse

@Stable
data class UserInfoState(
    val isLoading: Boolean = false,
    val userInfo: UserInfoResponse? = null,
    val errorMessage: String = "",
    val isChangingPassword: Boolean = false,
    val currentPwd: String = "",
    val newPwd: String = "",
    val confirmNewPwd: String = "",
    val changePwdErrorMessage: String = "",
    val changePwdSuccessVersion: Int = 0,
    val isUpdatingProfileField: Boolean = false,
    val editingField: ProfileField? = null,
    val profileDraft: String = "",
    val profileErrorMessage: String = "",
    val profileSuccessVersion: Int = 0,
    val isLoadingMember: Boolean = false,
    val isLoadingMemberSummary: Boolean = false,
    val memberInfo: MemberInfoResponse? = null,
    val memberPlans: List<MemberPlanResponse> = emptyList(),
    val isLoadingMemberPlans: Boolean = false,
    val withdrawAccounts: List<MemberWithdrawAccountResponse> = emptyList(),
    val withdrawHistory: List<MemberWithdrawHistoryResponse> = emptyList(),
    val isLoadingWithdrawHistory: Boolean = false,
    val withdrawHistoryErrorMessage: String = "",
    val pointsHistory: List<MemberPointsLogResponse> = emptyList(),
    val isLoadingPointsHistory: Boolean = false,
    val pointsHistoryErrorMessage: String = "",
    val memberChangeHistory: List<MemberChangeLogResponse> = emptyList(),
    val isLoadingMemberChangeHistory: Boolean = false,
    val memberChangeHistoryError: String = "",
    val referralInvite: MemberReferralInviteResponse? = null,
    val memberErrorMessage: String = "",
    val isPurchasingMember: Boolean = false,
    val downgradeDraft: MemberDowngradeDraft? = null,
    val isLoadingDowngradePreview: Boolean = false,
    val mobileMemberPreview: MobileMemberPaymentPreview? = null,
    val isLoadingMobileMemberPreview: Boolean = false,
    val mobileMemberPreviewError: String = "",
    val virtualPaymentEnabled: Boolean = false,
    val activePurchasePreview: MemberPurchasePreview? = null,
    val activeDowngradePreview: MemberDowngradePreview? = null,
    val activeQrPayment: MemberPurchaseResponse? = null,
    val activeMobilePayment: MemberPurchaseResponse? = null,
    val activeMobilePaymentRequest: MemberPurchaseRequest? = null,
    val mobilePaymentLaunchVersion: Int = 0,
    val paymentMessage: String = "",
    val paymentStatus: PaymentStatus = PaymentStatus.CREATED,
    val isCancellingPayment: Boolean = false,
    val isWithdrawingPoints: Boolean = false,
    val withdrawPoints: String = "",
    val withdrawBankName: String = "",
    val withdrawAccountNo: String = "",
    val withdrawAccountName: String = "",
    val memberActionSuccessVersion: Int = 0,
)
