/*
 * Builds two Ktor clients on OkHttp that share timeouts, header logging and JSON content
 * negotiation; only authedClient adds bearer authentication. The session hooks (getToken, login,
 * setBusy, anonymousToken) must be assigned before requests are made, because the bearer plugin
 * reads the token through getToken on every call. When the server rejects a token,
 * refreshTokensLocked runs under a mutex and posts the refresh token through plainClient, which
 * has no Auth plugin, so the refresh call cannot trigger another refresh. On success the new token
 * is passed to login; on failure or skip the session is swapped for anonymousToken() and
 * setBusy(true) is called.
 */
package app.chan.client.util

import app.chan.client.Environment
import dzx.chan.client.api.data.RefreshTokenRequest
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.Token
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.AuthConfig
import io.ktor.client.plugins.auth.providers.BearerAuthConfig
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Clock
import okhttp3.brotli.BrotliInterceptor

object AuthHttpClient {
val instance get() = this
val logger get() = HttpClientUtil.logger
/**
 * Both wrapException and mapError forward to the same HttpClientUtil.toException call, so their
 * results are identical.
 */
fun wrapException(e: Throwable, defaultMessage: String): Exception = HttpClientUtil.toException(e, defaultMessage)
fun mapError(e: Throwable, defaultMessage: String): Exception = HttpClientUtil.toException(e, defaultMessage)

/**
 * The session the clients act for. GlobalViewModel hands in its members here when it starts
 * (getToken, login, setBusy, anonymousToken); until then there is no token.
 */
var getToken: () -> Token? = { null }
var login: (Token) -> Unit = {}
var setBusy: (Boolean) -> Unit = {}
/**
 * clearTokenIfCurrent logs this token in to end a session whose refresh failed or was skipped.
 */
var anonymousToken: () -> Token = { Token("anonymous", "", "", "", 0, 0, 0, 0, "") }

val baseUrl get() = Environment.currentBaseUrl
/**
 * Re-parsed on every read, so a change to Environment.currentBaseUrl also changes which host gets
 * tokens sent up front.
 */
private val baseHost get() = Url(baseUrl).host

/** 序列化 401 后的令牌刷新 */
private val refreshMutex = Mutex()

/**
 * 以 accessToken 为键，对同一认证身份的重复刷新进行节流。
 */
private val refreshThrottle = SingleEntryCache(60_000L)

/**
 * plainClient passes withAuth = false, which keeps the refresh request free of bearer handling.
 */
private fun HttpClientConfig<*>.installPlugins(withAuth: Boolean) {
    val httpLogger = LogHolder.create("HttpClient")
    install(HttpTimeout) { configureTimeouts() }
    install(Logging) { configureLogging(httpLogger) }
    install(ContentNegotiation) { configureContentNegotiation() }
    if (withAuth) install(Auth) { configureAuth() }
}

/**
 * 从认证 Token 构建 [BearerTokens]，过滤空字符串。
 *
 * @return 包含有效 accessToken 的 [BearerTokens]；如果 accessToken 为空白则返回 null
 */
private fun buildBearerTokens(token: Token): BearerTokens? {
    if (token.accessToken.isBlank()) {
        return null
    }
    // 空白的 refreshToken 以 null 传递
    val refreshToken = token.refreshToken?.takeIf { it.isNotBlank() }
    return BearerTokens(accessToken = token.accessToken, refreshToken = refreshToken)
}

/**
 * 检查 Token 是否有过期的刷新令牌。
 *
 * @return 如果 refreshExpiresAt ≤ now + 30s 返回 true
 */
private fun isRefreshExpired(token: Token): Boolean {
    val now = Clock.System.now().toEpochMilliseconds()
    // Uses a 30 s margin: with refreshExpiresAt = now + 20_000 the result is true, and the refresh
    // is skipped.
    return token.refreshExpiresAt <= (now + 30_000L)
}

/**
 * 序列化的令牌刷新流程。
 * - mutex 内：从 VM 重新读取当前 Token
 * - 双重检查：如果 VM Token 已不同于来源，无须刷新即返回
 * - 使用 VM 的最新令牌，对无新鲜 VM 状态的回退来源使用 oldTokens
 * - [SingleEntryCache]：节流窗口内同一 accessToken 不再重新请求
 * - 非网页端没有 refreshToken 时不请求刷新
 * - 刷新令牌即将过期时直接设置 busy，跳过服务器调用
 * - 刷新失败时清除 Token 以阻止后续盲重试
 */
private suspend fun refreshTokensLocked(oldTokens: BearerTokens?): BearerTokens? =
    refreshMutex.withLock {
        // Read again inside the lock so that a caller that waited here sees the token a previous
        // holder already stored through login.
        val currentToken = getToken()
        if (currentToken != null && currentToken.accessToken.isNotBlank()
            && currentToken.accessToken != oldTokens?.accessToken
        ) {
            // 其他来源已刷新令牌 — 直接复用，无需再次请求
            return@withLock buildBearerTokens(currentToken)
        }

        // Prefers the session's non-blank access token and falls back to the one that failed.
        // Example: the session token is blank and oldTokens holds "a", so actualOld is "a".
        val actualOld = currentToken?.accessToken?.takeIf { it.isNotBlank() }
            ?: oldTokens?.accessToken

        val now = Clock.System.now().toEpochMilliseconds()
        // A refresh for this same access token already failed or was skipped within the window, so
        // the session is dropped again without a network call.
        if (refreshThrottle.isValid(actualOld, now)) {
            clearTokenIfCurrent(actualOld)
            setBusy(true)
            return@withLock null
        }

        // The elvis only falls back on null, so a non-null but blank session refresh token is
        // kept, and skipCall becomes true.
        val effectiveRefreshToken = currentToken?.refreshToken ?: oldTokens?.refreshToken

        // 非网页端缺少 refreshToken 或刷新令牌即将过期 — 直接设置 busy 跳过服务器调用
        // The desktop client is never Web.
        val isWeb = false
        // Because isWeb is false, the first clause reduces to a missing or blank refresh token.
        // Expiry is checked only on the session token.
        val skipCall = (!isWeb && effectiveRefreshToken.isNullOrBlank()) ||
            (currentToken != null && isRefreshExpired(currentToken))
        if (!skipCall) {
            val refreshed = requestRefreshedToken(effectiveRefreshToken)
            if (refreshed != null) {
                // After success, any throttle entry is discarded, so a later failure of the new
                // token is not blocked by an earlier one.
                refreshThrottle.clear()
                login(refreshed)
                // A non-null return makes Ktor retry the original request with these tokens.
                return@withLock buildBearerTokens(refreshed)
            }
            // 刷新失败 — 记录时间戳以节流重试，并清除当前令牌
            refreshThrottle.put(actualOld, Clock.System.now().toEpochMilliseconds())
            clearTokenIfCurrent(actualOld)
            setBusy(true)
            return@withLock null
        }
        refreshThrottle.put(actualOld, now)
        clearTokenIfCurrent(actualOld)
        setBusy(true)
        return@withLock null
    }

/**
 * Replaces the session only if it still holds the failed access token, so a token stored meanwhile
 * (for example by a new login) is not overwritten.
 */
private fun clearTokenIfCurrent(actualOld: String?) {
    actualOld?.takeIf { it.isNotBlank() }?.let {
        val vmToken = getToken()
        if (vmToken?.accessToken == it) {
            login(anonymousToken())
        }
    }
}

private suspend fun requestRefreshedToken(effectiveRefreshToken: String?): Token? {
    // Network and decoding errors become null and take the failure path in refreshTokensLocked.
    return runCatching {
        plainClient.post {
            method = HttpMethod.Post
            url("$baseUrl/user/refresh/token")
            if (!effectiveRefreshToken.isNullOrBlank()) {
                contentType(ContentType.Application.Json)
                setBody(RefreshTokenRequest(effectiveRefreshToken))
            }
        }.let { httpResponse ->
            if (httpResponse.status.value != 200) {
                return@let null
            }
            httpResponse.body<Response<Token>>().takeIf { it.code == 200 }
                ?.data
        }
    }.getOrNull()
}

private fun HttpClientConfig<*>.configureAuthedClient() {
    installPlugins(withAuth = true)
}

/**
 * Built on first access, so the Environment timeout values are read once, at that moment.
 */
val authedClient by lazy {
    createHttpClient {
        configureAuthedClient()
    }
}
@JvmName("authedClientOf") fun getAuthedClient(): HttpClient = authedClient
/**
 * The write client and client() return the same instance as authedClient.
 */
@JvmName("writeClientOf") fun getWriteClient(): HttpClient = authedClient
fun client(): HttpClient = authedClient

/** OkHttp with the BrotliInterceptor (Accept-Encoding br,gzip; br, gzip or identity decode). */
private fun createHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient =
    HttpClient(OkHttp) {
        // The Brotli interceptor sits on the OkHttp engine, below the Ktor plugins.
        engine { addInterceptor(BrotliInterceptor) }
        block()
    }

private fun HttpClientConfig<*>.configurePlainClient() {
    installPlugins(withAuth = false)
}

val plainClient by lazy {
    createHttpClient {
        configurePlainClient()
    }
}
@JvmName("plainClientOf") fun getPlainClient(): HttpClient = plainClient

private fun HttpTimeoutConfig.configureTimeouts() {
    val env = Environment.current
    connectTimeoutMillis = env.connectTimeoutMs
    // The request timeout comes from readTimeoutMs, and the socket timeout from writeTimeoutMs.
    requestTimeoutMillis = env.readTimeoutMs
    socketTimeoutMillis = env.writeTimeoutMs
}

private fun io.ktor.client.plugins.logging.LoggingConfig.configureLogging(
    logger: co.touchlab.kermit.Logger,
) {
    this.logger = object : io.ktor.client.plugins.logging.Logger {
        override fun log(message: String) {
            logger.d { "Ktor: $message" }
        }
    }
    // Headers are logged only when isSecure is true, and the Authorization value is masked in the
    // output.
    level = if (Environment.current.isSecure) LogLevel.HEADERS else LogLevel.NONE
    sanitizeHeader { header -> header == "Authorization" }
}

private fun io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig.configureContentNegotiation() {
    json(JsonConfig.json)
}

private fun bearerSendWithoutRequest(requestBuilder: HttpRequestBuilder): Boolean {
    // Other hosts never get the bearer header attached up front.
    val isAuthedRequest = requestBuilder.url.host == baseHost

    // 仅对本服务的请求且已有 accessToken 时主动发送令牌
    if (isAuthedRequest) {
        val current = getToken()
        // Without a non-blank access token the request goes out bare, and Ktor asks for tokens
        // only after a 401 response.
        if (current?.accessToken?.isNotBlank() == true) {
            return true
        } else {
            return false
        }
    }
    return false
}

private fun configureBearerAuth(config: BearerAuthConfig) {
    with(config) {
        // 不缓存令牌，每次从 GlobalViewModel 读取
        cacheTokens = false
        // With caching off, a token stored by login or replaced by anonymousToken() is used on the
        // next request.
        loadTokens { getToken()?.let { token -> buildBearerTokens(token) } }
        sendWithoutRequest { requestBuilder -> bearerSendWithoutRequest(requestBuilder) }
        // oldTokens holds the tokens that just received the 401, and refreshTokensLocked uses them
        // for its double check.
        refreshTokens { refreshTokensLocked(oldTokens) }
    }
}

private fun AuthConfig.configureAuth() {
    bearer {
        configureBearerAuth(this)
    }
}
}
