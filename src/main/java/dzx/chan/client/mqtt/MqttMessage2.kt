package dzx.chan.client.mqtt

class MqttMessage2(
    val topic: String,          // MQTT 주제
    val payload: ByteArray,     // 메시지 바이트 배열
) {
    /** ByteArray 포함 로직이 달라 별도 equals/hashCode 필요 */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other == null || javaClass != other.javaClass)
            return false
        other as MqttMessage2
        if (topic != other.topic)
            return false
        // ByteArray equality compares identity, so the payload is compared by content; two
        // messages with the same bytes are then equal.
        if (!payload.contentEquals(other.payload))
            return false
        return true
    }

    /** ByteArray 포함 로직이 달라 별도 equals/hashCode 필요 */
    override fun hashCode(): Int {
        val code = topic.hashCode()
        // The hash combines the topic and the payload content, matching equals, so equal messages
        // land in the same hash bucket.
        return 31 * code + payload.contentHashCode()
    }

    /** 한 메시지 표시, 바이트배열 내용 포함 */
    override fun toString(): String {
        return "MqttMsg(topic=$topic, payload=${payload.contentToString()})"
    }
}

/** The name some collectors use. */
typealias MqttMsg = MqttMessage2
