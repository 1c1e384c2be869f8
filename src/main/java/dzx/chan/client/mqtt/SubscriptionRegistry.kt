package dzx.chan.client.mqtt

/** 토픽별 구독자와 QoS 관리 */
class SubscriptionRegistry {
    /** 토픽 -> (구독자 -> QoS) */
    private val qosByTopic: MutableMap<String, MutableMap<String, Int>> = mutableMapOf()

    /** 구독자를 등록하고 해당 토픽의 최대 QoS 반환 */
    fun subscribe(topic: String, owner: String, qos: Int): Int {
        val owners = qosByTopic.getOrPut(topic) { mutableMapOf() }
        owners[owner] = qos
        // Returns the highest QoS across all owners, not the one just given. For example, with
        // existing owners at 1 and 2, subscribing at 0 returns 2.
        return owners.values.maxOrNull() ?: qos
    }

    /** 구독자를 토픽에서 제거, 마지막 구독자였으면 토픽도 제거 */
    fun unsubscribe(topic: String, owner: String): RemovalResult {
        val owners = qosByTopic[topic] ?: return RemovalResult(false, false)
        if (owners.remove(owner) == null)
            return RemovalResult(false, false)
        if (owners.isEmpty()) {
            qosByTopic.remove(topic)
            return RemovalResult(true, true)
        }
        return RemovalResult(true, false)
    }

    /** 구독자를 모든 토픽에서 제거 */
    fun removeOwner(owner: String) {
        // Keys are copied into a list first because unsubscribe may remove topics from the map
        // while this loops.
        qosByTopic.keys
            .filter { qosByTopic.getValue(it).containsKey(owner) }
            .forEach { unsubscribe(it, owner) }
    }

    /** 토픽의 최대 QoS, 등록되지 않은 토픽이면 null */
    fun maxQos(topic: String): Int? {
        return qosByTopic[topic]?.values?.maxOrNull()
    }

    /** 모든 토픽과 각 토픽의 최대 QoS */
    fun topicsWithMaxQos(): List<Pair<String, Int>> {
        return qosByTopic.map { (topic, owners) -> topic to (owners.values.maxOrNull() ?: 0) }
    }

    /** 조건에 맞는 토픽 제거 */
    fun removeTopics(predicate: (String) -> Boolean) {
        // The whole topic is dropped with all its owners, without producing a RemovalResult.
        qosByTopic.keys
            .filter(predicate)
            .forEach { qosByTopic.remove(it) }
    }

    fun clear() {
        qosByTopic.clear()
    }

    data class RemovalResult(
        /** 가입자 삭제 여부 */
        val ownerRemoved: Boolean,
        /** 토픽(주제) 삭제 여부 */
        val topicUnused: Boolean
    )
}
