package dzx.chan.client.mqtt

import app.chan.client.Environment
import app.chan.client.util.AuthHttpClient
import chan.client.api.MqttCredentialApi
import app.chan.client.util.LogHolder

/**
 * MQTT 凭据提供者
 *
 * 负责从服务端获取最新的 MQTT 短期凭据并构建 MqttConfig。
 *
 * @see MqttCredentialApi
 * @see Environment.buildMqttConfig
 */
object MqttCredentialProvider {

    private val apiService = MqttCredentialApi()

    private val logger = LogHolder.loggerFactory.create("MqttCredentialProvider")

    /**
     * 从服务端获取新的 MQTT 短期凭据并构建 [MqttConfig]
     *
     * @param memberPrefix 会员级别前缀
     *
     * @return 构建好的 MQTT 配置，未登录或失败返回 null
     */
    suspend fun fetchMqttConfig(memberPrefix: String): MqttConfig? {
        // Logged in: the session holds a non-anonymous token.
        if (AuthHttpClient.getToken()?.let { it.account != "anonymous" && it.accessToken.isNotBlank() } != true) {
            logger.i { "未登录，跳过 MQTT 短期凭据领取" }
            return null
        }

        val result = apiService.fetchCredential(memberPrefix)
        // A failed call and a response that fails isValid are treated the same: both return null.
        val validCredential = result.getOrNull()?.takeIf { it.isValid() }

        if (validCredential == null) {
            logger.i { "MQTT 短期凭据领取失败或响应不完整，本次不建立连接" }
            return null
        }

        return Environment.buildMqttConfig(
            memberPrefix = memberPrefix,
            username = validCredential.username,
            password = validCredential.password,
            expiresAt = validCredential.expiresAt,
            ttlSeconds = validCredential.ttlSeconds,
        )
    }

    /**
     * 计算凭据最大有效毫秒数
     *
     * 从 TTL（秒）转换为毫秒，并预留 90 秒缓冲，结果至少 30 秒。
     *
     * @param ttlSeconds 凭据 TTL（秒），null 或不大于 0 时使用默认值 8 小时
     * @return 凭据有效毫秒数
     */
    fun toValidityMillis(ttlSeconds: Long?): Long {
        val DEFAULT_TTL = 8L * 60 * 60 // 8 小时
        // A null, zero or negative TTL falls back to 8 hours, giving 28710000 ms.
        val effectiveTtl = if (ttlSeconds != null && ttlSeconds > 0) ttlSeconds else DEFAULT_TTL
        // Keeps a 90 s margin before expiry, floored at 30 s: TTL 3600 gives 3510000 ms, TTL 100
        // gives 30000 ms.
        return maxOf(30L, effectiveTtl - 90L) * 1000L
    }
}
