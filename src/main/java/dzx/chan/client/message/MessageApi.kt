package dzx.chan.client.message

/**
 * All calls are per account. Every call except fetchPage and fetchDetail also needs the session
 * token.
 */
interface MessageApi {
    suspend fun syncMessages(account: String, token: String, ids: List<String>): MessageSync?
    suspend fun fetchPage(account: String, page: Int, kind: String?): MessagePage?
    suspend fun fetchDetail(account: String, id: String): MessageDetail?
    suspend fun claimMessages(account: String, token: String, ids: List<String>): List<MessageClaim>
    suspend fun submitClaims(account: String, token: String, claims: List<MessageClaim>): List<String>
    suspend fun markRead(account: String, token: String)
    suspend fun downloadFile(account: String, token: String, attachmentId: String): ByteArray?
}
