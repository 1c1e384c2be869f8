/*
 * Sends one HTTP request and turns the reply into a `Result` holding the `data` of a
 * `Response<WxLoginCreateResponse?>` envelope. The request is built from the constructor fields
 * and executed, and the HTTP status is checked before the body is read. A body that parses is then
 * judged a second time by its envelope `code`. User-facing toasts and the global busy flag are set
 * along the way, depending on which branch is taken.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.WxLoginCreateResponse
import dzx.chan.client.userinfo.ToasterViewModel
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

/**
 * API请求
 * 请求体：body
 * 结果：Response<WxLoginCreateResponse?> 中的 data
 */
class ApiRequest5(
    private val client: HttpClient,
    private val url: String,
    private val logoutOnAuthFail: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMillis: Long,
) {

    /**
     * 运行调用
     */
    suspend fun invokeWithScope(scope: CoroutineScope): Result<WxLoginCreateResponse?> {
        // The URL goes through `HttpClientUtil.resolveUrl`, and the timeout applies to this
        // request only. The JSON content type is set only when a body exists, so a request without
        // a body sends no Content-Type.
        val requestBuilder = HttpRequestBuilder().apply {
            url(HttpClientUtil.instance.resolveUrl(this@ApiRequest5.url))
            this.method = this@ApiRequest5.method
            timeout(RequestTimeoutConfigurer(timeoutMillis))
            if (this@ApiRequest5.body != null) {
                contentType(ContentType.Application.Json)
                if (this@ApiRequest5.body is OutgoingContent) {
                    setBody(this@ApiRequest5.body)
                } else {
                    setBody(this@ApiRequest5.body)
                }
            }
        }

        // `execute()` returns the response, and nothing below reads the body until the status has
        // passed the check.
        val response = HttpStatement(requestBuilder, client).execute()

        // 特殊状态码处理
        val statusCode = response.status.value
        // Only 200 and 204 go on to parsing. A 500, for example, reaches the `else` branch: it
        // shows a warning with the status text and returns a failure without reading the body.
        if (statusCode != HttpStatusCode.OK.value && statusCode != HttpStatusCode.NoContent.value) {
            return when (statusCode) {
                HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                    // 需要重新登录
                    val message = "需要登录"
                    // A 401 or 403 shows no toast. The global busy flag is set only when
                    // `logoutOnAuthFail` is true.
                    if (logoutOnAuthFail) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    Result.failure(Exception(message))
                }
                else -> {
                    val message = "接口调用失败：${response.status}"
                    ToasterViewModel.showWarning(message)
                    Result.failure(Exception(message))
                }
            }
        }

        // 期望返回Unit
        if (WxLoginCreateResponse::class == Unit::class
            && HttpClientUtil.instance.isEmptyResponse(response)
        ) {
            return Result.success(Unit as WxLoginCreateResponse)
        }

        // 解析响应
        val result = try {
            // A null body becomes a `NullPointerException`, which the `catch` turns into a
            // failure. Empty bodies and deserialization errors therefore both end in `onFailure`
            // below.
            val data = response.call.bodyNullable(typeInfo<Response<WxLoginCreateResponse?>>()) as Response<WxLoginCreateResponse?>?
                ?: throw NullPointerException("null cannot be cast to non-null type dzx.chan.client.api.data.Response<T of dzx.chan.client.util.HttpClientUtil.parseApiResponse>")
            Result.success(data)
        } catch (e: Throwable) {
            Result.failure(e)
        }

        // The envelope `code` is compared against HTTP status values, so a body whose `code` is
        // 200 counts as success even though its HTTP status was already checked.
        return result.fold(
            onSuccess = { apiResponse: Response<WxLoginCreateResponse?> ->
                when (apiResponse.code) {
                    HttpStatusCode.OK.value -> {
                        val message = apiResponse.msg
                        if (message != null) {
                            ToasterViewModel.showSuccess(message)
                        }
                        // This `return` exits `invokeWithScope` directly because `fold` is inline.
                        // The returned `data` may still be null on success, and a non-null `msg`
                        // is shown as a success toast first.
                        return Result.success(apiResponse.data)
                    }
                    HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                        // 需要重新登录
                        val message = "需要登录"
                        if (logoutOnAuthFail) {
                            GlobalViewModel.instance.setBusy(true)
                        }
                        Result.failure(Exception(message))
                    }
                    // For code 9999, the toast appears only when `currentEnvironment` equals
                    // `current`. The returned exception message is the same in both environments.
                    9999 -> {
                        // 系统忙
                        val message = if (Environment.currentEnvironment == Environment.current) {
                            "系统忙，请稍后再试"
                        } else {
                            "请稍后再试"
                        }
                        if (Environment.currentEnvironment == Environment.current) {
                            ToasterViewModel.showWarning(message)
                        }
                        Result.failure(Exception("请稍后再试"))
                    }
                    else -> {
                        // 服务端返回错误
                        val message = apiResponse.msg ?: "接口调用失败"
                        ToasterViewModel.showWarning(message)
                        Result.failure(Exception(message))
                    }
                }
            },
            onFailure = { e: Throwable ->
                HttpClientUtil.instance.logger.e { "response = ${response.bodyAsText()} , error = $e" }
                Result.failure(HttpClientUtil.instance.toException(e, "响应解析失败"))
            },
        )
    }
}
