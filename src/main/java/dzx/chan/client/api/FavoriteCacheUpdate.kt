/*
 * Merges one favorite item into the account's cached favorite list after a mutation. It stops when
 * no cache exists or the cache is newer, and writes only if the account is still current at the
 * given timestamp. The new revision comes from FavoriteUtils.advanceIfConsecutive over the cache
 * and mutation revisions.
 */
package dzx.chan.client.api

import dzx.chan.client.api.data.FavoriteItem
import dzx.chan.client.api.data.FavoriteListResponse
import dzx.chan.client.api.data.FavoriteMutationResponse
import dzx.chan.client.ext.datetime.currentDateTime
import chan.client.api.FavoriteUtils
import app.chan.client.util.FileUtil
import chan.client.api.FavoriteRepository
import kotlinx.datetime.LocalDateTime

/**
 * Puts [item] into the cached favorite list of [accountKey], unless the cache is newer than the mutation.
 */
internal class FavoriteCacheUpdate(
    private val accountKey: String,
    private val mutationResult: Result<FavoriteMutationResponse?>,
    private val repository: FavoriteRepository,
    private val timestamp: Long,
    private val item: FavoriteItem,
) {
    suspend operator fun invoke() {
        val cache = FileUtil.readFavoriteList(accountKey) ?: return
        val mutation = mutationResult.getOrNull()
        val mutationRevision = mutation?.revision ?: 0L
        // A failed or revision-less mutation counts as revision 0, so it proceeds only over a
        // cache revision of 0 or less; for example, mutation 5 over cache 7 is dropped.
        if (mutationRevision < cache.revision) return
        val updateTime = LocalDateTime.currentDateTime()
        // Without a mutation revision, the cache revision is passed as both arguments.
        val revision = FavoriteUtils.advanceIfConsecutive(cache.revision, mutation?.revision ?: cache.revision)
        // Replace any entry for the same security with the new item
        val newItems = cache.items
            .filter { it.security.type != item.security.type || it.security.code != item.security.code }
            .toMutableList().apply { add(item) }
        val updated = FavoriteListResponse(
            account = accountKey,
            updAt = updateTime,
            revision = revision,
            items = newItems,
        )
        // This keeps one account's list from being written after the active account has changed
        // since the timestamp.
        if (FavoriteRepository.isCurrentAccountOf(repository, accountKey, timestamp)) {
            FileUtil.writeFavoriteList(updated)
        }
    }
}
