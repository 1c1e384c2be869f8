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

    /**
     * 连接到指定的 Broker
     * @param host Broker 主机
     * @param port Broker 端口
     * @return Result 成功或失败
     */
    suspend fun connectTo(host: String, port: Int): Result<Unit>

    /**
     * 用户认证
     * @param connectState 认证状态
     * @return Result 成功或失败
     */
    suspend fun authenticate(connectState: String): Result<Unit>

    /**
     * 断开连接
     */
    fun disconnect()
}
