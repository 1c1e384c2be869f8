/*
 * Sends one HTTP request and turns the reply into a Result. The request is built from the
 * constructor fields, then checked in two layers: first the HTTP status, then the code inside the
 * decoded Response envelope. Failures also raise warning toasts or call GlobalViewModel.setBusy,
 * so callers get both a Result and user-visible feedback.
 */
package chan.client.api

import co.touchlab.kermit.Logger
import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

/**
 * 请求执行器：发送请求并把接口响应解析为 Result。
 *
 * - 有 body 时按 JSON 发送
 * - 已经是 OutgoingContent 的 body 直接发送
 */
class RequestExecutor2(
    private val client: HttpClient,
    private val url: String,
    private val requiresAuth: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<Unit?> {
        val resolvedUrl = HttpClientUtil.resolveUrl(url)
        val requestBuilder = HttpRequestBuilder().apply {
            url(resolvedUrl)
            method = this@RequestExecutor2.method
            // Applies the per-request timeout from timeoutMs on top of whatever the client already
            // uses.
            timeout(TimeoutConfigurer(timeoutMs))
            val requestBody = this@RequestExecutor2.body
            if (requestBody != null) {
                // The JSON content type is set for every non-null body, including ones that are
                // already OutgoingContent.
                contentType(ContentType.Application.Json)
                // 判断 body 是否已经是 OutgoingContent，如果是则直接赋值
                if (requestBody is OutgoingContent) {
                    setBody(requestBody)
                } else {
                    // A plain object is stored with Any as its declared type, so encoding it is
                    // left to the client.
                    this.body = requestBody
                    this.bodyType = typeInfo<Any>()
                }
            }
        }
        val response = client.request(requestBuilder)
        val statusCode = response.status.value
        // Only 200 and 204 pass this check; any other status returns a failure before the body is
        // read.
        if (statusCode != HttpStatusCode.OK.value && statusCode != HttpStatusCode.NoContent.value) {
            when (statusCode) {
                // 401 and 403 give the same failure, but setBusy is only called when the request
                // requires auth.
                HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                    if (requiresAuth) {
                        GlobalViewModel.setBusy(true)
                    }
                    return Result.failure(Exception("需要登录"))
                }
                else -> {
                    // For example, a 500 reply produces the warning "接口调用失败：500 Internal Server
                    // Error".
                    val msg = "接口调用失败：${response.status}"
                    ToasterViewModel.showWarning(msg)
                    return Result.failure(Exception(msg))
                }
            }
        }
        // This check runs before decoding, so an empty reply such as a bodiless 204 succeeds
        // instead of failing to parse.
        if (HttpClientUtil.isEmptyResponse(response)) {
            return Result.success(Unit)
        }
        // Any decoding exception is caught here into a Result, and fold then maps the envelope
        // code.
        return HttpClientUtil.runCatching {
            response.body<Response<Unit?>>()
        }
            .fold(
                onSuccess = { res ->
                    when (res.code) {
                        // Success can carry null data, and the server message is shown only when
                        // it is present.
                        200 -> {
                            res.msg?.let { ToasterViewModel.showSuccess(it) }
                            Result.success(res.data)
                        }
                        // An HTTP 200 reply can still carry an auth code in its envelope, which is
                        // handled like the HTTP-level 401/403 case.
                        HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                            if (requiresAuth) {
                                GlobalViewModel.setBusy(true)
                            }
                            Result.failure(Exception("需要登录"))
                        }
                        // The toast is shown only in the debug environment, but the caller always
                        // gets a failure.
                        9999 -> {
                            if (Environment.DEBUG_ENVIRONMENT == Environment.current) {
                                ToasterViewModel.showWarning("系统忙，请稍后再试")
                            }
                            Result.failure(Exception("请稍后再试"))
                        }
                        else -> {
                            // When the envelope has no message, the generic text is used for both
                            // the toast and the exception.
                            val msg = res.msg ?: "接口调用失败"
                            ToasterViewModel.showWarning(msg)
                            Result.failure(Exception(msg))
                        }
                    }
                },
                onFailure = { throwable ->
                    HttpClientUtil.logger.e {
                        "response = ${response.bodyAsText()} , error = $throwable"
                    }
                    Result.failure(
                        HttpClientUtil.toException(throwable, "响应解析失败")
                    )
                },
            )
    }

}
