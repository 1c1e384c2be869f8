/*
 * Builds per-user notify topics; the wildcard form matches all subtopics.
 */
package dzx.chan.client.mqtt

object NotifyTopics {
    fun userWildcardTopic(userId: String) = "app/notify/user/$userId/#"
    fun userTopic(userId: String) = "app/notify/user/$userId/"
}
