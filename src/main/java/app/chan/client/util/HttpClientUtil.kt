/*
 * Sends HTTP requests through AuthHttpClient's clients and turns each reply into a Kotlin Result.
 * execute builds the request and catches transport errors, then unwrap checks the HTTP status,
 * decodes the {code,msg,data} envelope and passes it to parseApiResponse. postJSON only picks the
 * client and calls execute. Some outcomes also show toasts or call AuthHttpClient.setBusy, and
 * many members are aliases that forward to one internal helper.
 */
package app.chan.client.util

import app.chan.client.Environment
import co.touchlab.kermit.Logger
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.serialization.json.JsonElement
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/** The client most calls go through (the authed one). */
val httpClient: HttpClient get() = AuthHttpClient.authedClient
fun httpClient(): HttpClient = AuthHttpClient.authedClient

/**
 * HTTP 客户端工具类
 */
object HttpClientUtil {

    val instance get() = this

    val logger: Logger = LogHolder.create("HttpClientUtil")
    @JvmName("loggerOf") fun getLogger(): Logger = logger
    val currentLogger: Logger get() = logger

    fun httpClient(): HttpClient = AuthHttpClient.authedClient

    /**
     * 将相对路径基于 AuthHttpClient.baseUrl 拼接为完整 URL
     * 已是 http/https 开头的 URL 原样返回
     */
    @PublishedApi
    internal fun resolveUrl(url: String): String {
        // Absolute http/https URLs pass through unchanged; otherwise one slash is ensured, so both
        // "api/x" and "/api/x" become baseUrl followed by "/api/x".
        return if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            "${AuthHttpClient.baseUrl}${if (url.startsWith("/")) url else "/$url"}"
        }
    }
    fun buildUrl(url: String): String = resolveUrl(url)
    fun url(url: String): String = resolveUrl(url)

    /**
     * 检查响应是否为空：Content-Length 为 0 或缺少 Content-Type 时返回true
     */
    @PublishedApi
    internal fun isEmptyResponse(response: HttpResponse): Boolean {
        // contentLength() is null when the header is missing, so only an explicit length of 0
        // counts here; a missing or blank Content-Type counts as empty whatever the length.
        val length = response.contentLength()
        return length == 0L || response.headers["Content-Type"].isNullOrBlank()
    }
    fun isEmptyBody(response: HttpResponse): Boolean = isEmptyResponse(response)
    fun isEmptyResp(response: HttpResponse): Boolean = isEmptyResponse(response)
    fun hasEmptyBody(response: HttpResponse): Boolean = isEmptyResponse(response)
    fun isNoContent(response: HttpResponse): Boolean = isEmptyResponse(response)

    /**
     * 将 Throwable 转为 Exception，非 Exception 时包装并在无消息时使用默认消息
     */
    @PublishedApi
    internal fun toException(e: Throwable, defaultMessage: String): Exception {
        // An Exception comes back unchanged; any other Throwable is wrapped with the original as
        // cause, and defaultMessage is used only when it has no message.
        return e as? Exception ?: Exception(e.message ?: defaultMessage, e)
    }
    @JvmName("toExceptionExt") fun Throwable.toException(defaultMessage: String): Exception = toException(this, defaultMessage)
    fun wrapError(e: Throwable, defaultMessage: String): Exception = toException(e, defaultMessage)
    fun wrapException(e: Throwable, defaultMessage: String): Exception = toException(e, defaultMessage)
    fun mapError(e: Throwable, defaultMessage: String): Exception = toException(e, defaultMessage)

    /**
     * Sends one request and unwraps the `{code,msg,data}` envelope:
     * HTTP 200/204 then envelope code 200 → success(data) (a non-null msg shows as a success toast);
     * HTTP or envelope 401/403 → "需要登录" (and login required when [needLogin]); 9999 → "请稍后再试";
     * any other code → its msg. A Unit result accepts an empty body. Transport errors end as failures too.
     */
    suspend inline fun <reified T> execute(
        client: HttpClient,
        path: String,
        needLogin: Boolean = true,
        method: HttpMethod = HttpMethod.Post,
        body: Any? = null,
        timeoutMs: Long = 15_000L,
        headers: Map<String, String> = emptyMap(),
    ): Result<T> = try {
        val resp = client.request(resolveUrl(path)) {
            this.method = method
            timeout { requestTimeoutMillis = timeoutMs }
            headers.forEach { (name, value) -> header(name, value) }
            // The JSON content type is set only when there is a body; OutgoingContent is sent
            // as-is, a JsonElement with its own type info, anything else with type info of Any.
            if (body != null) {
                contentType(ContentType.Application.Json)
                when (body) {
                    is OutgoingContent -> setBody(body)
                    is JsonElement -> setBody(body, typeInfo<JsonElement>())
                    else -> setBody(body, typeInfo<Any>())
                }
            }
        }
        unwrap<T>(resp, needLogin)
    } catch (e: TimeoutCancellationException) {
        Result.failure(Exception("请求超时!"))
    } catch (e: HttpRequestTimeoutException) {
        Result.failure(Exception("请求超时!"))
    } catch (e: CancellationException) {
        // Other cancellations are rethrown so coroutine cancellation still reaches the caller
        // instead of becoming a failed Result.
        throw e
    } catch (e: IOException) {
        logger.e(e) { "连接失败: ${e.message}" }
        Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
    } catch (e: Throwable) {
        logger.e(e) { "请求失败: ${e.message}" }
        Result.failure(toException(e, "系统忙，请稍后重试！"))
    }

    /** The envelope half of [execute], for a response already received. */
    suspend inline fun <reified T> unwrap(resp: HttpResponse, needLogin: Boolean): Result<T> {
        val status = resp.status.value
        // Any status other than 200 or 204 fails before the body is read; e.g. a 500 toasts
        // "接口调用失败：500 Internal Server Error".
        if (status != HttpStatusCode.OK.value && status != HttpStatusCode.NoContent.value) {
            return if (status == 401 || status == 403) {
                if (needLogin) AuthHttpClient.setBusy(true)
                Result.failure(Exception("需要登录"))
            } else {
                val errorMsg = "接口调用失败：${resp.status}"
                ToasterViewModel.showWarning(errorMsg)
                Result.failure(Exception(errorMsg))
            }
        }
        // Only a Unit call may skip the body; a Unit call that has a body still goes through the
        // envelope check.
        if (T::class == Unit::class && isEmptyResponse(resp)) return Result.success(Unit as T)
        val response = try {
            resp.body<Response<T>>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Logs the raw body next to the parse error, then fails with the error's message or
            // 响应解析失败.
            logger.e { "response = ${resp.bodyAsText()} , error = $e" }
            return Result.failure(toException(e, "响应解析失败"))
        }
        return parseApiResponse(response, needLogin)
    }

    /** Envelope code → Result, as [execute] does. */
    fun <T> parseApiResponse(response: Response<T>, needLogin: Boolean): Result<T> = when (response.code) {
        // Any non-null msg on success is toasted, so the server decides whether a success message
        // shows.
        Response.CODE_SUCCESS -> {
            response.msg?.let { ToasterViewModel.showSuccess(it) }
            @Suppress("UNCHECKED_CAST")
            Result.success(response.data as T)
        }
        Response.CODE_UNAUTHORIZED, Response.CODE_FORBIDDEN -> {
            if (needLogin) AuthHttpClient.setBusy(true)
            Result.failure(Exception("需要登录"))
        }
        Response.SYS_BUSY -> {
            // The warning toast shows only in the development environment; elsewhere this failure
            // is silent.
            if (Environment.DevelopmentEnvironment == Environment.current) ToasterViewModel.showWarning("系统忙，请稍后再试")
            Result.failure(Exception("请稍后再试"))
        }
        else -> {
            // A null msg falls back to a generic text, which is both toasted and returned.
            val errorMsg = response.msg ?: "接口调用失败"
            ToasterViewModel.showWarning(errorMsg)
            Result.failure(Exception(errorMsg))
        }
    }

    /**
     * POST [body] as JSON to [path] and unwrap the envelope; with a [bearerToken] it goes out on the
     * plain client with that token, otherwise on the authed client.
     */
    suspend inline fun <reified T> postJSON(
        path: String,
        body: Any?,
        needLogin: Boolean = true,
        bearerToken: String? = null,
    ): Result<T> = if (bearerToken.isNullOrBlank()) {
        // A null or blank token takes the authed client; any other token goes as a Bearer header
        // on the plain client, with execute's default timeout.
        execute<T>(AuthHttpClient.authedClient, path, needLogin, HttpMethod.Post, body)
    } else {
        execute<T>(AuthHttpClient.plainClient, path, needLogin, HttpMethod.Post, body, headers = mapOf("Authorization" to "Bearer $bearerToken"))
    }
}
