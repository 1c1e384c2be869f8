package app.chan.client

import dzx.chan.client.mqtt.MqttConfig

// 环境配置
sealed class Environment private constructor(val name: String, val baseUrl: String, val secure: Boolean,
                                             val appVersion : String = "1.1.2",val connectTimeoutMs: Long = 15_000,
                                             val readTimeoutMs: Long = 15_000, val writeTimeoutMs : Long = 15_000,
                                             val host : String,
                                             val port : Int = 8083 ,val mqttEnabled : Boolean = false,
                                             val mqttPath: String = "/mqtt") {

    /**
     * Development sets secure to true, which makes isDebug true. MQTT runs without SSL on port
     * 9083.
     */
    object DevelopmentEnvironment : Environment(
            "Development",
            "http://192.168.3.196:8080/api",
            true,
        host = "192.168.3.6",
        port = 9083,
        mqttEnabled = false
    )
    /**
     * Production sets secure to false, so it is not debug. MQTT uses SSL on port 9443.
     */
    object ProductionEnvironment : Environment(
            "Production",
            "https://backend.example:8443/api",
            false,
        host = "backend.example",
        port = 9443,
        mqttEnabled = true
    )

    companion object {

        // 当前激活的环境
        var current: Environment = EnvironmentHolder.getEnvironment()

        // 当前环境名称
        val currentName: String
            get() = current.name

        // 应用版本号
        val appVersion: String
            get() = current.appVersion

        // 获取当前环境的 baseUrl
        val currentBaseUrl: String
            get() = current.baseUrl

        // 检查当前是否为开发环境
        val isDebug: Boolean
            get() = current.secure

        // 根据 . 拆分为数字再组装到3位数中也就是 1.1.1 → 1*10000 + 1*100 + 1 = 10101
        val appVersionNo :Int
            get(){
                // With the default "1.1.2" this gives 10102. Fewer than three parts or a
                // non-numeric part throws, and parts past the third are ignored.
                val lineVS = appVersion.split('.')
                // A part above 99 spills into the next one, so 1.100.0 gives 20000, the same as
                // 2.0.0.
                return lineVS[0].toInt() * 10000 + lineVS[1].toInt() * 100 + lineVS[2].toInt()
            }

        /**
         * 构建 MQTT配置
         */
        fun buildMqttConfig(
            clientId: String,
            userName: String,
            password: String,
            connectionTimeout: Long,
            webSocketCloseTimeout: Long,
        ): MqttConfig = MqttConfig(
            host = current.host,
            port = current.port,
            path = current.mqttPath,
            clientId = clientId,
            userName = userName,
            password = password,
            useSSL = current.mqttEnabled,
            keepAlive = 60,
            automaticReconnect = true,
            cleanSession = true,
            connectionTimeout = 15_000,        // 连接超时（毫秒）
            connectionTimeout,
            webSocketCloseTimeout = webSocketCloseTimeout   // WebSocket 关闭超时（毫秒）
        )

        /**
         * 切换环境（仅在调试模式下可用）
         */
        fun switchTo(environment: Environment) {
            // The switch is ignored only when both environments have secure set to false.
            if (current.secure || environment.secure) {
                current = environment
            }
        }
    }
}
