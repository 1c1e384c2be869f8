/*
 * Submits a member purchase through the held UserRepository, choosing one of two purchase calls.
 */
package dzx.chan.client.userinfo

import chan.client.api.UserRepository
import dzx.chan.client.api.data.MemberPurchaseRequest
import dzx.chan.client.api.data.MemberPurchaseResponse

internal class PurchaseRequestLambda(
    private val repository: UserRepository
) {
    suspend fun purchaseSuspend(
        request: MemberPurchaseRequest,
        useAlternate: Boolean
    ): Result<MemberPurchaseResponse> {
        // True uses purchaseMember2 and false uses purchaseMember, so only one of them runs.
        return if (useAlternate) repository.purchaseMember2(request) else repository.purchaseMember(
            request
        )
    }
}
