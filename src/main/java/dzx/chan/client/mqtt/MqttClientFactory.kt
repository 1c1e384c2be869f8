package dzx.chan.client.mqtt

/**
 * MQTT 客户端工厂
 * 统一创建 MQTT 客户端实例
 */
object MqttClientFactory {
    /**
     * 创建 MQTT 客户端
     * @param config MQTT 配置信息
     * @param eventHandler 事件处理回调
     * @return MQTT 客户端实例
     */
    fun createClient(
        config: MqttConfig,
        eventHandler: MqttEventHandler,
    ): MqttClient2 {
        // Always builds a PahoMqttClient, but callers only see MqttClient2.
        return PahoMqttClient(config, eventHandler)
    }
}
