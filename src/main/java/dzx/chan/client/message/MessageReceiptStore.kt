/*
 * Persists per-user message data in Prefs as JSON: a capped set of read ids and a capped list of
 * claim receipts. Reads fall back to empty collections when nothing is stored or decoding fails.
 * Restored claims keep only id and token, each wrapped with a placeholder NOTICE item.
 */
package dzx.chan.client.message

import app.chan.client.util.JsonConfig
import app.chan.client.util.Prefs
import kotlinx.serialization.encodeToString

internal class MessageReceiptStore : MessageStore {

    override fun getReadIds(userId: String): Set<String> = runCatching {
        JsonConfig.json.decodeFromString<List<String>>(Prefs.getString2("messages.seen.$userId", "[]")).toSet()
    }.getOrDefault(emptySet())

    override fun setReadIds(userId: String, ids: Set<String>) {
        // Only the last 2000 ids in the set's iteration order are saved; earlier ones are dropped.
        Prefs.setString("messages.seen.$userId", JsonConfig.json.encodeToString(keepLast(ids, 2000).toList()))
    }

    override fun getClaims(userId: String): List<MessageClaim> = runCatching {
        JsonConfig.json
            .decodeFromString<List<SavedMessageReceipt>>(Prefs.getString2("messages.acks.$userId", "[]"))
            .map { MessageClaim(it.id, it.token, MessageItem(it.id, "NOTICE", "", "", "")) }
    }.getOrDefault(emptyList())

    /**
     * Only the last 100 claims in list order are written, each reduced to id and token.
     */
    override fun setClaims(userId: String, claims: List<MessageClaim>) {
        Prefs.setString(
            "messages.acks.$userId",
            JsonConfig.json.encodeToString(
                claims
                    .takeLast(100)
                    .map { SavedMessageReceipt(it.id, it.token) },
            ),
        )
    }

    // Keeps only the last `max` ids in iteration order.
    private fun keepLast(ids: Set<String>, max: Int): Set<String> = ids.toList().takeLast(max).toSet()
}
