/*
 * Performs one HTTP call for a monitor log page and turns both the transport status and the body's
 * envelope code into a Result. The URL is resolved through HttpClientUtil, and any body is sent as
 * JSON. A bearer header is always added, and the timeout is applied through
 * MonitorTimeoutConfigurer. HTTP statuses other than 200 and 204 fail before any parsing.
 * Otherwise the body is decoded as Response, and its code picks success, login failure or a warned
 * failure, with toasts and the global busy flag as side effects.
 */
package app.chan.client.monitor

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * Sends the monitor log page request and unwraps the API response envelope into a [Result].
 */
internal class MonitorLogPageRequest(
    private val client: HttpClient,
    private val url: String,
    private val notifyOnAuthFail: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val token: String?
) {
    /**
     * Callers get HTTP, envelope and decoding failures as Result values, but exceptions thrown by
     * execute itself are not caught here. The scope parameter is not used.
     */
    suspend fun runSuspend(scope: CoroutineScope): Result<MonitorLogPage?> {
        val realUrl = HttpClientUtil.instance.resolveUrl(url)

        val httpResponse: HttpResponse = client.prepareRequest {
            url(realUrl)
            this.method = this@MonitorLogPageRequest.method
            timeout(MonitorTimeoutConfigurer(timeoutMs))
            if (this@MonitorLogPageRequest.body != null) {
                contentType(ContentType.Application.Json)
                when (this@MonitorLogPageRequest.body) {
                    is OutgoingContent -> setBody(this@MonitorLogPageRequest.body)
                    else -> setBody<Any>(this@MonitorLogPageRequest.body)
                }
            }
            // The header is added on every request, even when token is null.
            header("Authorization", "Bearer ${token.orEmpty()}")
        }.execute()

        val statusCode = httpResponse.status.value
        // Only 200 and 204 continue. For example, a 500 reaches the else branch and shows a
        // warning naming the status, while 401 and 403 fail without a toast.
        if (statusCode != HttpStatusCode.OK.value && statusCode != HttpStatusCode.NoContent.value) {
            return when (statusCode) {
                HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                    if (notifyOnAuthFail) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }

                else -> {
                    val message = "接口调用失败：${httpResponse.status}"
                    ToasterViewModel.showWarning(message)
                    Result.failure(Exception(message))
                }
            }
        }

        if (MonitorLogPage::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(httpResponse)) {
            return Result.success(Unit as MonitorLogPage)
        }

        // Decoding errors are captured rather than thrown, so the raw body can be logged and
        // wrapped by toException below.
        val apiResult = runCatching {
            httpResponse.body<Response<MonitorLogPage?>>()
        }

        apiResult.onSuccess { response ->
            return when (response.code) {
                HttpStatusCode.OK.value -> {
                    // The server message is shown only when msg is non-null. Data may be null even
                    // on success.
                    response.msg?.let { ToasterViewModel.showSuccess(response.msg) }
                    Result.success(response.data)
                }

                HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                    if (notifyOnAuthFail) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }

                // Code 9999 always fails, but the busy warning is shown only in the development
                // environment.
                9999 -> {
                    if (Environment.Kind.DevelopmentEnvironment == Environment.Kind.current) {
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    Result.failure(Exception("请稍后再试"))
                }

                else -> {
                    // A null msg falls back to the generic failure text for both the toast and the
                    // exception.
                    val message = response.msg ?: "接口调用失败"
                    ToasterViewModel.showWarning(message)
                    Result.failure(Exception(message))
                }
            }
        }.onFailure { error ->
            HttpClientUtil.instance.logger.e {
                "response = ${httpResponse.bodyAsText()} , error = $error"
            }
            return Result.failure(HttpClientUtil.instance.toException(error, "响应解析失败"))
        }
        // Both the onSuccess and onFailure blocks return from runSuspend, and every runCatching
        // result is one or the other, so this line is never reached.
        error("Monitor log page request should return before this point")
    }
}
