/*
 * Asks the held UserRepository for a member purchase preview for the given target and returns its
 * Result.
 */
package dzx.chan.client.userinfo

import chan.client.api.UserRepository
import dzx.chan.client.api.data.MemberPurchasePreview

internal class PurchasePreviewRef(
    private val repository: UserRepository
) {
    suspend fun purchasePreview(target: String): Result<MemberPurchasePreview> {
        return repository.memberPurchasePreview(target)
    }
}
