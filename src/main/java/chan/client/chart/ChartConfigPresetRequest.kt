/*
 * Sends one authenticated chart-config-preset request with Ktor and turns the outcome into a
 * Result holding the stored preset. The request is built from the resolved URL, method, timeout,
 * an optional JSON body and a bearer token. It is then checked twice: first by HTTP status, then
 * by the code inside the parsed API envelope. Failures become toasts plus Result.failure. A 401 or
 * 403 at either level sets the global busy state when logoutFlag is true.
 */
package chan.client.chart

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import dzx.chan.client.userinfo.ToasterViewModel

/**
 * Each instance holds everything one call needs, so run can build the whole request from its
 * fields.
 */
class ChartConfigPresetRequest(
    private val client: HttpClient,
    private val url: String,
    private val logoutFlag: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val token: String,
) {
    suspend fun run(scope: CoroutineScope): Result<ChartConfigPresetRepository.Stored?> {
        val http = HttpClientUtil.instance
        val statement = client.prepareRequest {
            // The stored URL goes through HttpClientUtil.resolveUrl before use, so it may be
            // relative.
            url(http.resolveUrl(this@ChartConfigPresetRequest.url))
            method = this@ChartConfigPresetRequest.method
            // The timeout applies to this request only, not to the shared client.
            timeout { requestTimeoutMillis = timeoutMs }
            val body = this@ChartConfigPresetRequest.body
            if (body != null) {
                // The JSON content type is set only when a body exists, so GET-style calls with a
                // null body send no Content-Type.
                contentType(ContentType.Application.Json)
                when (body) {
                    is OutgoingContent -> setBody(body)
                    else -> setBody(body)
                }
            }
            headers.append(HttpHeaders.Authorization, "Bearer $token")
        }
        val response = statement.execute()
        // HTTP status is checked before the body is read. Only 200 and 204 go on to parsing, and
        // every other status returns early.
        when (response.status.value) {
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> Unit
            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (logoutFlag) GlobalViewModel.instance.setBusy(true)
                return Result.failure(Exception("需要登录"))
            }
            else -> {
                val msg = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(msg)
                return Result.failure(Exception(msg))
            }
        }
        // Empty-body responses skip parsing only when the result type is Unit, since there is no
        // envelope to decode.
        if (ChartConfigPresetRepository.Stored::class == Unit::class && http.isEmptyResponse(response)) {
            @Suppress("UNCHECKED_CAST")
            return Result.success(Unit as ChartConfigPresetRepository.Stored?)
        }
        val parsed = http.parseApiResponse<ChartConfigPresetRepository.Stored?>(response)

        val apiResp = parsed.getOrNull()
        if (apiResp == null) {
            val ex = parsed.exceptionOrNull()!!
            http.logger.e {
                "response = ${response.bodyAsText()} , error = $ex"
            }
            return Result.failure(http.toException(ex, "响应解析失败"))
        }

        // A 200 HTTP status can still carry a failure here, because the envelope's own code
        // decides the outcome.
        when (apiResp.code) {
            200 -> {
                // A server message on success is shown as a success toast, and data may be null.
                apiResp.msg?.let { ToasterViewModel.showSuccess(it) }
                return Result.success(apiResp.data)
            }

            401, 403 -> {
                if (logoutFlag) GlobalViewModel.instance.setBusy(true)
                return Result.failure(Exception("需要登录"))
            }

            // Code 9999 always fails, but the warning toast appears only in the development
            // environment.
            9999 -> {
                if (Environment.DevelopmentEnvironment.DEVELOPMENT == Environment.DevelopmentEnvironment.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                return Result.failure(Exception("请稍后再试"))
            }

            else -> {
                // Other codes use the server's msg for both the toast and the exception, or a
                // fixed fallback when msg is null.
                val msg = apiResp.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(msg)
                return Result.failure(Exception(msg))
            }
        }
    }
}
