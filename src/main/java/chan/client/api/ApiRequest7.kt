/*
 * Sends one HTTP request with an optional JSON body and a timeout, then turns the reply into a
 * Result. The HTTP status is checked first, then an empty reply when the caller expects Unit, and
 * then the body is parsed as a Response envelope whose code decides success or failure. Login
 * failures can set the global busy flag, and the other outcomes report to the toaster.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import kotlinx.coroutines.CoroutineScope

@PublishedApi
internal class ApiRequest7 @PublishedApi internal constructor(
    @PublishedApi internal val httpClient: HttpClient,
    @PublishedApi internal val url: String,
    @PublishedApi internal val notifyFlag: Boolean,
    @PublishedApi internal val method: HttpMethod,
    @PublishedApi internal val body: Any?,
    @PublishedApi internal val timeoutMs: Long
) {

    /**
     * T must be reified because both T::class and body<Response<T>> need the real type at run
     * time.
     */
    suspend inline fun <reified T : Any> runSuspend(scope: CoroutineScope): Result<T?> {
        val httpUtil = HttpClientUtil
        val resolvedUrl = httpUtil.resolveUrl(url)
        val httpResult = httpClient.request(resolvedUrl) {

            this.method = this@ApiRequest7.method

            // 设置超时
            timeout {
                requestTimeoutMillis = this@ApiRequest7.timeoutMs
            }

            // 设置请求体
            this@ApiRequest7.body?.also {
                // The JSON content type is set only when a body exists, so a bodiless request
                // sends no content type.
                contentType(ContentType.Application.Json)
                when (it) {
                    is OutgoingContent -> setBody(it)
                    else -> setBody(it)
                }
            }
        }

        // 处理HTTP状态错误
        val statusCode = httpResult.status.value
        // Only 200 and 204 get past this check; for example, a 201 reply returns a failure here.
        if (statusCode != 200 && statusCode != HttpStatusCode.NoContent.value) {
            return when (statusCode) {
                // Login errors return without a toast and set the busy flag only when notifyFlag
                // is true.
                401, 403 -> {
                    if (notifyFlag) {
                        GlobalViewModel.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }

                else -> {
                    val message = "接口调用失败：${httpResult.status}"
                    ToasterViewModel.showWarning(message)
                    Result.failure(Exception(message))
                }
            }
        }

        // 空响应处理
        if (T::class == Unit::class && httpUtil.isEmptyResponse(httpResult)) {
            // A Unit request with an empty reply succeeds here without parsing, while a non-empty
            // reply still goes through the envelope.
            @Suppress("UNCHECKED_CAST")
            return (Result.success(Unit) as Result<T>)
        }

        // A parse error is caught, so the raw body can be logged before it becomes a failure.
        val responseResult: Result<Response<T>> = runCatching {
            httpResult.body<Response<T>>()
        }
        responseResult.exceptionOrNull()?.also { e ->
            httpUtil.getLogger().e { "response = ${httpResult.bodyAsText()} , error = $e" }
            // Because also is inline, this return exits runSuspend itself.
            return Result.failure(httpUtil.toException(e, "响应解析失败"))
        }
        val response = responseResult.getOrThrow()

        // 业务状态错误处理
        when (response.code) {
            // The envelope code is checked on its own, so an HTTP 200 reply whose code is 401
            // still fails as login required.
            401, 403 -> {
                if (notifyFlag) {
                    GlobalViewModel.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }

            9999 -> {
                // Code 9999 always fails, but the toast appears only in the development
                // environment.
                if (Environment.DevelopmentEnvironment == Environment.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                return Result.failure(Exception("请稍后再试"))
            }

            200 -> {
                response.msg?.also { m ->
                    ToasterViewModel.showSuccess(m)
                }

                // A success can carry null when the envelope has no data.
                return Result.success(response.data)
            }

            else -> {
                // Any other code fails with the server's msg, or with the default text when msg is
                // null.
                val msg = response.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(msg)
                return Result.failure(Exception(msg))
            }
        }

    }
}
