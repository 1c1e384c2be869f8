/*
 * Keeps, per account, the set of read message ids and the list of claims.
 */
package dzx.chan.client.message

interface MessageStore {
    fun getReadIds(account: String): Set<String>
    fun setReadIds(account: String, ids: Set<String>)
    fun getClaims(account: String): List<MessageClaim>
    fun setClaims(account: String, value: List<MessageClaim>)
}
