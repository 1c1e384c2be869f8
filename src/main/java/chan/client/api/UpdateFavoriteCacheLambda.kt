/*
 * Updates the locally cached favorites list after a favorite mutation, by removing one security
 * from the cached items. It does nothing when no cache exists or when the mutation's revision is
 * older than the cache's.
 */
package chan.client.api

import dzx.chan.client.api.data.FavoriteListResponse
import dzx.chan.client.api.data.FavoriteMutationResponse
import dzx.chan.client.ext.datetime.currentDateTime
import dzx.chan.client.model.Security
import app.chan.client.util.FileUtil
import kotlinx.datetime.LocalDateTime

class UpdateFavoriteCacheLambda(
    private val favoriteKey: String,
    private val mutationResult: Result<FavoriteMutationResponse>,
    private val security: Security,
) {
    suspend fun runSuspend() {
        val cached = FileUtil.readFavoriteList(favoriteKey) ?: return
        // A failed mutation counts as revision 0. With a cached revision of 5, it stops here, and
        // so does a mutation revision of 4, while 5 or 6 goes on.
        val mutationRevision = mutationResult.getOrNull()?.revision ?: 0L
        if (mutationRevision < cached.revision) {
            return
        }
        val updated = FavoriteListResponse(
            favoriteKey,
            LocalDateTime.currentDateTime(),
            FavoriteUtils.advanceIfConsecutive(cached.revision, mutationResult.getOrNull()?.revision ?: cached.revision),
            cached.items.filterNot { item ->
                item.security.type == security.type &&
                    item.security.code == security.code
            },
        )
        FileUtil.writeFavoriteList(updated)
    }
}
