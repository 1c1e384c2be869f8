/*
 * Holds MQTT connection settings and the timing of short-lived credentials, and derives a
 * WebSocket URL from host, port and path.
 */
package dzx.chan.client.mqtt

data class MqttConfig(
    val host: String,
    val port: Int,
    val path: String,
    val clientId: String,
    val username: String?,
    val password: String?,
    val useSSL: Boolean,
    val keepAlive: Int,
    val cleanSession: Boolean,
    val autoReconnect: Boolean,
    val reconnectInterval: Int,
    /** 授权凭据到期时间 */
    val expiresAt: Long?,
    /** 授权凭据 TTL（秒） */
    val ttlSeconds: Long?,
) {
    val url: String get() {
        val proto = if (useSSL) "wss" else "ws"
        return "$proto://$host:$port$path"
    }

    override fun toString(): String {
        return "MqttConfig(host=$host, port=$port, path=$path, clientId=$clientId, username=$username, password=$password, useSSL=$useSSL, keepAlive=$keepAlive, cleanSession=$cleanSession, autoReconnect=$autoReconnect, reconnectInterval=$reconnectInterval, expiresAt=$expiresAt, ttlSeconds=$ttlSeconds)"
    }
}
