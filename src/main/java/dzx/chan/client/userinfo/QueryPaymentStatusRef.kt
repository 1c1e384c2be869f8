/*
 * Queries a member payment's status through the held UserRepository.
 */
package dzx.chan.client.userinfo

import chan.client.api.UserRepository
import dzx.chan.client.api.data.MemberPaymentRequest
import dzx.chan.client.api.data.MemberPaymentStatusResponse

internal class QueryPaymentStatusRef(
    private val repository: UserRepository
) {
    suspend fun queryPaymentStatus(request: MemberPaymentRequest): Result<MemberPaymentStatusResponse> {
        // It takes the same request type as CancelPaymentRef, and the repository's Result is
        // returned unchanged.
        return repository.memberPaymentStatus(request)
    }
}
