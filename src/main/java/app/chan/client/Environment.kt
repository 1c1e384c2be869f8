/*
 * Describes two deployment environments as objects of a sealed class carrying base URL, timeouts,
 * app version and MQTT host, port and path, and keeps the active one in the mutable companion
 * property current. The companion's derived values (name, base URL, version, debug flag, MQTT
 * config) read current on every access, so they follow a later switchTo. Settings come from
 * setting, which prefers a non-blank system property over a non-blank environment variable. The
 * alias objects and properties only return one of the two objects or current.
 */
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
     * Development sets secure to true, which makes isDebug true. MQTT runs without SSL. Its addresses
     * come from the setting: system property chan.baseUrl / env CHAN_BASE_URL, chan.mqtt.host /
     * CHAN_MQTT_HOST and chan.mqtt.port / CHAN_MQTT_PORT.
     */
    object DevelopmentEnvironment : Environment(
            "Development",
            setting("chan.baseUrl", "CHAN_BASE_URL") ?: "http://localhost:18080/api",
            true,
        host = setting("chan.mqtt.host", "CHAN_MQTT_HOST") ?: "localhost",
        port = setting("chan.mqtt.port", "CHAN_MQTT_PORT")?.toIntOrNull() ?: 18083,
        mqttEnabled = false
    ) {
        /**
         * Reads the companion's current at each access, so it may return ProductionEnvironment;
         * the next two always return this object.
         */
        val current: Environment get() = Environment.current
        val development: Environment get() = this
        val DEVELOPMENT: Environment get() = this
    }
    /**
     * Fixed values only; secure is false, so isDebug is false, and mqttEnabled true makes
     * buildMqttConfig request SSL.
     */
    object ProductionEnvironment : Environment(
            "Production",
            "https://backend.example:8443/api",
            false,
        host = "backend.example",
        port = 9443,
        mqttEnabled = true
    )

    val isSecure: Boolean get() = secure

    /** Development when a base URL is set (chan.baseUrl / CHAN_BASE_URL), production otherwise. */
    object Defaults {
        /**
         * Evaluated on each access rather than cached, so it can differ from the companion's
         * current after switchTo or a changed setting.
         */
        val current: Environment
            get() = if (setting("chan.baseUrl", "CHAN_BASE_URL") != null) DevelopmentEnvironment else ProductionEnvironment
    }

    /** The other names the code reads the environment under. */
    open class Aliases {
        val current: Environment get() = Environment.current
        @JvmName("currentEnvironment") fun getCurrent(): Environment = Environment.current
        val DEVELOPMENT: Environment get() = DevelopmentEnvironment
        val DevelopmentEnvironment: Environment get() = Environment.DevelopmentEnvironment
        val Develop: Environment get() = Environment.DevelopmentEnvironment
        val PRODUCTION: Environment get() = ProductionEnvironment
        val Release: Environment get() = ProductionEnvironment
        /**
         * DEFAULT goes through Defaults and so re-reads the settings, while the other members here
         * return a fixed object or current.
         */
        val DEFAULT: Environment get() = Defaults.current
    }
    /**
     * These five objects share one Aliases implementation, so each resolves to the same
     * environments.
     */
    object Type : Aliases()
    object Mode : Aliases()
    object Stage : Aliases()
    object Kind : Aliases()
    object Profile : Aliases()

    companion object {

        // 当前激活的环境
        var current: Environment = EnvironmentHolder.getEnvironment()

        @JvmName("currentEnvironment") fun getCurrent(): Environment = current
        fun current(): Environment = current
        val currentEnvironment: Environment get() = current
        val busyToastEnvironment: Environment get() = DevelopmentEnvironment
        val DEBUG_ENVIRONMENT: Environment get() = DevelopmentEnvironment
        val Development: Environment get() = DevelopmentEnvironment
        val DEVELOPMENT: Environment get() = DevelopmentEnvironment
        val DEV: Environment get() = DevelopmentEnvironment
        val Dev: Environment get() = DevelopmentEnvironment
        val Debug: Environment get() = DevelopmentEnvironment
        /**
         * Renamed on the JVM because Development and development would both compile to a getter
         * named getDevelopment.
         */
        @get:JvmName("developmentLower") val development: Environment get() = DevelopmentEnvironment
        val developmentEnvironment: Environment get() = DevelopmentEnvironment
        val production: Environment get() = ProductionEnvironment
        val PRODUCTION: Environment get() = ProductionEnvironment

        /**
         * Blank values count as unset: with chan.baseUrl set to a blank string, CHAN_BASE_URL is
         * used, and with both blank the result is null.
         */
        private fun setting(property: String, env: String): String? =
            System.getProperty(property)?.takeIf { it.isNotBlank() } ?: System.getenv(env)?.takeIf { it.isNotBlank() }

        // 当前环境名称
        val currentName: String
            get() = current.name

        // 应用版本号
        val appVersion: String
            get() = current.appVersion
        /**
         * Renamed on the JVM because the appVersion property already produces a getter named
         * getAppVersion.
         */
        @JvmName("appVersionOf") fun getAppVersion(): String = appVersion

        // 获取当前环境的 baseUrl
        val currentBaseUrl: String
            get() = current.baseUrl

        // 检查当前是否为开发环境
        val isDebug: Boolean
            get() = current.secure

        // 根据 . 拆分为数字再组装到3位数中也就是 1.1.1 → 1*10000 + 1*100 + 1 = 10101
        val appVersionNo :Int
            get(){
                // Needs at least three dot-separated integers or the indexing or toInt throws;
                // further parts are ignored. The default "1.1.2" gives 10000 + 100 + 2 = 10102.
                val lineVS = appVersion.split('.')
                return lineVS[0].toInt() * 10000 + lineVS[1].toInt() * 100 + lineVS[2].toInt()
            }

        /**
         * 构建 MQTT配置
         */
        fun buildMqttConfig(
            memberPrefix: String,
            username: String,
            password: String,
            expiresAt: Long?,
            ttlSeconds: Long?,
        ): MqttConfig = MqttConfig(
            host = current.host,
            port = current.port,
            path = current.mqttPath,
            clientId = memberPrefix,
            username = username,
            password = password,
            useSSL = current.mqttEnabled,
            keepAlive = 60,
            cleanSession = true,
            autoReconnect = true,
            reconnectInterval = 15_000,        // Paho maxReconnectDelay（毫秒）
            expiresAt = expiresAt,
            ttlSeconds = ttlSeconds,
        )

        /**
         * 切换环境（仅在调试模式下可用）
         */
        fun switchTo(environment: Environment) {
            // A switch is ignored only when both the current and the target environment have
            // secure false, which with these two objects means Production to Production; any
            // switch to or from Development goes through.
            if (current.secure || environment.secure) {
                current = environment
            }
        }
    }
}
