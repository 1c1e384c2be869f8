package dzx.chan.client.mqtt

/**
 * MQTT 客户端接口
 */
interface MqttClient2 {
    /**
     * 连接到 MQTT Broker
     * @return Result 成功或失败
     */
    suspend fun connect(): Result<Unit>

    /** 接收连接状态与消息的处理器 */
    val eventSink: MqttEventHandler

    /**
     * 订阅主题
     * @param topic 主题
     * @param qos 服务质量
     * @return Result 成功或失败
     */
    suspend fun subscribe(topic: String, qos: Int): Result<Unit>

    /**
     * 取消订阅主题
     * @param topic 主题
     * @return Result 成功或失败
     */
    suspend fun unsubscribe(topic: String): Result<Unit>

    /**
     * 断开连接
     */
    fun disconnect()
}
