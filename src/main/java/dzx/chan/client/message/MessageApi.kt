/*
 * Declares suspending remote calls to sync, page through, read, claim and download messages. Sync,
 * claiming and submitting claims also send the client id, and markRead is the only call that
 * returns nothing.
 */
package dzx.chan.client.message

/**
 * All calls carry the session token; [client] is this install's message client id.
 */
interface MessageApi {
    suspend fun syncMessages(token: String, client: String, active: List<String>): MessageSync
    suspend fun fetchPage(token: String, page: Int, kind: String?): MessagePage
    suspend fun fetchDetail(token: String, id: String): MessageDetail
    suspend fun claimMessages(token: String, client: String, ids: List<String>): List<MessageClaim>
    suspend fun submitClaims(token: String, client: String, claims: List<MessageClaim>): List<String>
    suspend fun markRead(token: String, messageId: String)
    suspend fun downloadFile(token: String, id: String, asset: String): ByteArray
}
