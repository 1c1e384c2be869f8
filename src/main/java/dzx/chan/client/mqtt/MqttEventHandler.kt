package dzx.chan.client.mqtt

/**
 * MQTT 事件处理器接口
 * 业务层实现此接口来处理认证结果和消息
 */
interface MqttEventHandler {
    /**
     * 处理认证结果
     * @param result 认证成功或失败的结果
     */
    suspend fun handleResult(result: MqttResult)

    /**
     * 处理收到的消息
     * @param message MQTT 消息
     */
    suspend fun handleEvent(message: MqttMessage2)
}
