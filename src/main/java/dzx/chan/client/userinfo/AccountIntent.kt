/*
 * Defines the account intents as one sealed hierarchy. Actions that carry no data are singleton
 * objects. The others are data classes that carry a profile field, a typed value, a chosen
 * withdraw account, or a plan code with a pay type and flags. Because the class is sealed, a when
 * over it can cover every case without an else branch.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberPayType
import dzx.chan.client.api.data.MemberWithdrawAccountResponse

sealed class AccountIntent {
    /**
     * Each object is one shared instance, so these intents hold no state and compare by identity.
     */
    object Back : AccountIntent()

    object Reset : AccountIntent()
    object Logout : AccountIntent()
    object Close : AccountIntent()
    object Start : AccountIntent()
    object Init : AccountIntent()
    object Finish : AccountIntent()
    object Refresh : AccountIntent()
    object Submit : AccountIntent()
    object Load : AccountIntent()
    object Cancel : AccountIntent()
    object Retry : AccountIntent()
    object Open : AccountIntent()
    object Home : AccountIntent()
    object Complete : AccountIntent()
    object Confirm : AccountIntent()
    object Expand : AccountIntent()
    object Dismiss : AccountIntent()

    data class BeginUpdateProfileField(
        val field: ProfileField,
    ) : AccountIntent()

    /**
     * Holds only the new text and no ProfileField, so it does not say which field it belongs to.
     */
    data class ChangeProfileFieldValue(
        val value: String,
    ) : AccountIntent()

    data class PurchaseMember(
        val planCode: String,
        val payType: MemberPayType,
    ) : AccountIntent()

    /**
     * The field is a plain String, so its type does not check which keys are valid.
     */
    data class ChangePasswordValue(
        val field: String,
        val value: String,
    ) : AccountIntent()

    data class SelectWithdrawAccount(
        val account: MemberWithdrawAccountResponse,
    ) : AccountIntent()

    data class PurchaseMemberMobile(
        val planCode: String,
        val payType: MemberPayType,
    ) : AccountIntent()

    data class ChangeWithdrawValue(
        val field: String,
        val value: String,
    ) : AccountIntent()

    /**
     * This is the only intent whose planCode may be null.
     */
    data class LoadMobileMemberPreview(
        val planCode: String?,
        val payType: MemberPayType,
        val downgrade: Boolean,
    ) : AccountIntent()

    data class DesktopPurchase(
        val planCode: String,
        val payType: MemberPayType,
        val downgrade: Boolean,
    ) : AccountIntent()

    data class PreviewDowngrade(
        val planCode: String,
        val payType: MemberPayType,
        val mobile: Boolean,
    ) : AccountIntent()

    data class PurchaseMobileMemberPreview(
        val planCode: String,
        val payType: MemberPayType,
    ) : AccountIntent()

}
