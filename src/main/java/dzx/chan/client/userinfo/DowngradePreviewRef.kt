/*
 * Asks the held UserRepository for a member downgrade preview for the given target and returns its
 * Result.
 */
package dzx.chan.client.userinfo

import chan.client.api.UserRepository
import dzx.chan.client.api.data.MemberDowngradePreview

internal class DowngradePreviewRef(
    private val repository: UserRepository
) {
    suspend fun downgradePreview(target: String): Result<MemberDowngradePreview> {
        return repository.memberDowngradePreview(target)
    }
}
