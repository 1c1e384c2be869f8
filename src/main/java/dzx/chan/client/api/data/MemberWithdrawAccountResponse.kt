/*
 * Carries a member's withdrawal bank details as an immutable, serializable value.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * Empty-string defaults let decoding succeed when a field is absent.
 */
@Serializable
@Stable
data class MemberWithdrawAccountResponse(
    val bankName: String = "",
    val accountName: String = "",
    val accountNo: String = "",
)
