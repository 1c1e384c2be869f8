/*
 * Holds a UserRepository and forwards payment cancellation requests to it.
 */
package dzx.chan.client.userinfo

import chan.client.api.UserRepository
import dzx.chan.client.api.data.MemberPaymentRequest
import dzx.chan.client.api.data.MemberPaymentStatusResponse

internal class CancelPaymentRef(private val repository: UserRepository) {
    suspend fun cancelPayment(request: MemberPaymentRequest): Result<MemberPaymentStatusResponse> {
        // The repository's Result, success or failure, is passed back as is.
        return repository.memberPaymentCancel(request)
    }
}
