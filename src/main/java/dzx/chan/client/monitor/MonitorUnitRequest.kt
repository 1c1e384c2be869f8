/*
 * Sends one authenticated monitor request and reduces its outcome to a Result<Unit>, with toasts
 * or a busy flag as side effects. runSuspend builds the request from the constructor fields and
 * checks the HTTP status first. It then decodes the body as a Response envelope and branches on
 * its code. Authorization failures (401/403) are handled the same way at both the HTTP level and
 * the envelope level, and they set the global busy flag only when notifyOnAuth is true. Other
 * failures show a warning toast and carry the same message in the returned failure.
 */
package dzx.chan.client.monitor

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType

class MonitorUnitRequest(
    private val client: HttpClient,
    private val path: String,
    private val notifyOnAuth: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val token: String?
) {
    suspend fun runSuspend(): Result<Unit> {
        // 将指定路径转换为完整url
        val resolvedUrl = HttpClientUtil.instance.resolveUrl(path)
        val requestBuilder = HttpRequestBuilder().apply {
            // url
            url(resolvedUrl)
            // 请求方法
            this.method = this@MonitorUnitRequest.method
            // 超时配置
            timeout {
                // This takes effect only if the client has the HttpTimeout plugin installed. An
                // expired timeout is thrown from client.request rather than returned as a Result.
                requestTimeoutMillis = timeoutMs
            }
            if (this@MonitorUnitRequest.body != null) {
                // The JSON content type is set only when a body exists, so calls without a body
                // send no Content-Type.
                contentType(ContentType.Application.Json)
                if (this@MonitorUnitRequest.body is OutgoingContent) {
                    setBody(this@MonitorUnitRequest.body)
                } else {
                    setBody(this@MonitorUnitRequest.body)
                }
            }
            headers {
                append(HttpHeaders.Authorization, "Bearer ${this@MonitorUnitRequest.token ?: ""}")
            }
        }

        val response: HttpResponse = client.request(requestBuilder)
        val statusCode = response.status.value

        // Only 200 and 204 get past this check. For example, a 500 reaches the else branch and
        // becomes a warning toast that shows the status text.
        if (statusCode != 200 && statusCode != HttpStatusCode.NoContent.value) {
            return when (statusCode) {
                401, 403 -> {
                    if (notifyOnAuth) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }

                else -> {
                    val msg = "接口调用失败：${response.status}"
                    ToasterViewModel.showWarning(msg)
                    Result.failure(Exception(msg))
                }
            }
        }

        // Returning here skips envelope decoding whenever the helper reports an empty response.
        if (HttpClientUtil.instance.isEmptyResponse(response)) {
            return Result.success(Unit)
        }

        val resp: Response<Unit?> = try {
            response.call.body<Response<Unit?>>()
        } catch (t: Throwable) {
            // The body is read again as text only for this log, and the parse error becomes the
            // returned failure.
            HttpClientUtil.instance.logger.e { "response = ${response.bodyAsText()} , error = $t" }
            return Result.failure(
                HttpClientUtil.instance.toException(t, "响应解析失败")
            )
        }

        return when (resp.code) {
            200 -> {
                resp.msg?.let {
                    ToasterViewModel.showSuccess(it)
                }
                Result.success(resp.data ?: Unit)
            }

            401, 403 -> {
                if (notifyOnAuth) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            // Code 9999 always fails, but its toast appears only in the development environment.
            9999 -> {
                // 仅在开发环境下提示
                if (Environment.Type.DEVELOPMENT == Environment.Type.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                Result.failure(Exception("请稍后再试"))
            }

            else -> {
                val msg = resp.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(msg)
                Result.failure(Exception(msg))
            }
        }
    }
}
