/*
 * Sends watch-list reads and changes through apiCall and remembers which account it last served
 * and since when. Each call passes its account to touch, which restarts the clock only when a new
 * non-null account appears, and isCurrentAccountOf checks an account and timestamp against that. A
 * successful list read is also written to disk through FileUtil. Add and remove hand their result
 * to a cache update, while pin, sort and group edits only return the server's answer.
 */
package chan.client.api

import app.chan.client.util.FileUtil
import app.chan.client.util.JsonConfig
import dzx.chan.client.api.FavoriteCacheUpdate
import dzx.chan.client.api.data.FavoriteGroup
import dzx.chan.client.api.data.FavoriteItem
import dzx.chan.client.api.data.FavoriteListResponse
import dzx.chan.client.api.data.FavoriteMutationResponse
import dzx.chan.client.model.Security
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlin.time.Clock

/**
 * The watch-list calls (api-surface.md §2.5). Mutations carry `X-Expected-Account` so the server
 * rejects a change made for another account.
 */
class FavoriteRepository {

    /**
     * Pin answers with this receipt instead of FavoriteMutationResponse, which is why pin goes to
     * apiCall directly rather than through mutate.
     */
    @Serializable
    data class FavoritePinReceipt(val revision: Long, val pinned: Boolean)

    /** The account the last call was made for, and since when (epoch ms). */
    @Volatile private var currentAccount: String? = null
    /**
     * Stays 0 until the first non-null account is seen.
     */
    @Volatile private var accountSince: Long = 0L

    /**
     * A null or unchanged account changes nothing, so repeated calls keep the earlier start.
     * Switching from A to B at 5000 ms sets currentAccount to B and accountSince to 5000.
     */
    private fun touch(account: String?) {
        if (account != null && account != currentAccount) {
            currentAccount = account
            accountSince = Clock.System.now().toEpochMilliseconds()
        }
    }

    /** With a [knownRevision] the cursor list (v2) is asked; both return the full list. */
    suspend fun fetchFavorites(
        force: Boolean = false,
        hideNoTrade: Boolean = false,
        account: String? = null,
        epoch: Long? = null,
        knownRevision: Long? = null,
    ): Result<FavoriteListResponse> {
        touch(account)
        // Without a revision the body is null.
        val body = knownRevision?.let { buildJsonObject { put("knownRevision", it) } }
        val result = apiCall<FavoriteListResponse>(FavoriteUtils.getFavoriteListPath(knownRevision != null), body)
        // The list shown first at the next start (FavoriteListViewModel.loadCachedFavoriteList).
        result.getOrNull()?.let { FileUtil.writeFavoriteList(it) }
        // A failed read is returned as it is and leaves the file untouched.
        return result
    }

    suspend fun addFavorite(security: Security, account: String, accountEpoch: Long, groupIds: List<String> = emptyList()): Result<FavoriteMutationResponse> {
        // Taken before mutate calls touch, so it marks when the change began.
        val timestamp = Clock.System.now().toEpochMilliseconds()
        val result = mutate(ApiPaths.FAVORITE_ADD, account, buildJsonObject {
            put("security", JsonConfig.json.encodeToJsonElement(security))
            putJsonArray("groupIds") { groupIds.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
        })
        // When the call failed or returned no item, the cache update gets a locally built
        // FavoriteItem(true, security).
        FavoriteCacheUpdate(account, result, this, timestamp, result.getOrNull()?.item ?: FavoriteItem(true, security))()
        return result
    }

    suspend fun removeFavorite(security: Security, account: String, syncEpoch: Long): Result<FavoriteMutationResponse> =
        mutate(ApiPaths.FAVORITE_REMOVE, account, key(security)).also { UpdateFavoriteCacheLambda(account, it, security).runSuspend() }

    suspend fun pinFavorite(code: Security, pinned: Boolean, knownRevision: Long, account: String, syncEpoch: Long): Result<FavoritePinReceipt> {
        touch(account)
        // Merges the type and code key with the pin flag and the revision into one flat object.
        return apiCall(ApiPaths.FAVORITE_PIN, JsonObject(key(code) + buildJsonObject {
            put("pinned", pinned)
            put("knownRevision", knownRevision)
        }), headers = expected(account))
    }

    suspend fun sortFavorites(items: List<FavoriteItem>, expectedRevision: Long, account: String, epoch: Long): Result<FavoriteMutationResponse> =
        mutate(ApiPaths.FAVORITE_SORT, account, buildJsonObject {
            // The new order is sent as the list of keys only, in the given order.
            put("items", buildJsonArray { items.forEach { add(key(it.security)) } })
            put("expectedRevision", expectedRevision)
        })

    suspend fun updateGroups(groups: List<FavoriteGroup>, expectedRevision: Long, account: String, epoch: Long): Result<FavoriteMutationResponse> =
        mutate(ApiPaths.FAVORITE_GROUPS, account, buildJsonObject {
            put("groups", JsonConfig.json.encodeToJsonElement(groups))
            put("expectedRevision", expectedRevision)
        })

    private suspend fun mutate(path: String, account: String, body: JsonObject): Result<FavoriteMutationResponse> {
        // Recorded before the request, so a call that fails still switches the account.
        touch(account)
        return apiCall(path, body, headers = expected(account))
    }

    private fun expected(account: String) = mapOf("X-Expected-Account" to account)

    /**
     * Items are keyed by the type's enum name and code only; no other Security field is sent.
     */
    private fun key(security: Security) = buildJsonObject {
        put("type", security.type.name)
        put("code", security.code)
    }

    /**
     * With nothing recorded, any account passes; otherwise the account must match and the
     * timestamp must not be older. For example, currentAccount A since 1000 gives true for (A,
     * 1500), false for (A, 900) and false for (B, 2000).
     */
    companion object {
        /** Whether [account] is still the one [repo] works for, and [timestamp] is not older than that. */
        fun isCurrentAccountOf(repo: FavoriteRepository, account: String, timestamp: Long): Boolean =
            repo.currentAccount.let { it == null || (it == account && timestamp >= repo.accountSince) }
    }
}
