/*
 * Pairs an account with its token, compared by value as a data class.
 */
package dzx.chan.client.message

data class MessageSession(val account: String, val token: String)
