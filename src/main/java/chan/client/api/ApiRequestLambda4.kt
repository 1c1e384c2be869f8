/*
 * Sends one HTTP request through a Ktor client and turns the reply into a Result carrying the data
 * field of a Response envelope. The request is built from the constructor values, then the HTTP
 * status is checked, then the envelope code. Both checks must pass for success. Failures show
 * warnings, and auth failures set GlobalViewModel busy when requiresAuth is true.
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
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the suspend function type, so an instance can be passed wherever a suspending lambda
 * taking a CoroutineScope is expected.
 */
class ApiRequestLambda4(
    private val client: HttpClient,
    private val url: String,
    private val requiresAuth: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) : suspend (CoroutineScope) -> Result<Unit?> {
    override suspend fun invoke(scope: CoroutineScope) = runSuspend(scope)

    suspend fun runSuspend(scope: CoroutineScope): Result<Unit?> {
        val fullUrl      = HttpClientUtil.resolveUrl(url)
        val statement    = client.prepareRequest {
            url(fullUrl)
            this.method = this@ApiRequestLambda4.method
            timeout { requestTimeoutMillis = timeoutMs }
            val payload = this@ApiRequestLambda4.body
            // A null body sends no payload and no JSON content type.
            if (payload != null) {
                contentType(ContentType.Application.Json)
                if (payload is OutgoingContent) {
                    setBody(payload)
                } else {
                    setBody(payload)
                }
            }
        }
        val rawResponse  = statement.execute()
        val statusValue  = rawResponse.status.value

        when {
            // HTTP 200 and 204 fall through to body handling. Every other status returns a failure
            // here.
            statusValue == 200 || statusValue == HttpStatusCode.NoContent.value -> Unit
            statusValue == 401 || statusValue == 403 -> {
                if (requiresAuth) {
                    GlobalViewModel.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }
            else -> {
                val msg = "接口调用失败：${rawResponse.status}"
                ToasterViewModel.showWarning(msg)
                return Result.failure(Exception(msg))
            }
        }

        // An empty reply returns success(Unit) before decoding, so a 204 with no content does not
        // fail in the parser.
        if (Unit::class == Unit::class && HttpClientUtil.isEmptyResponse(rawResponse)) {
            return Result.success(Unit)
        }
        val rawBody = runCatching { rawResponse.body<Response<Unit?>>() }
        // The return inside getOrElse exits runSuspend itself, after logging the raw text and the
        // decode error.
        val response = rawBody.getOrElse { parseError ->
            // The body is only read when the logger accepts error messages
            HttpClientUtil.getLogger().e { "response = ${rawResponse.bodyAsText()} , error = $parseError" }
            return Result.failure(HttpClientUtil.toException(parseError, "响应解析失败"))
        }
        // The envelope code is checked on its own. For example, HTTP 200 with code 401 still fails
        // as an auth error.
        when (response.code) {
            200 -> {
                response.msg?.let { ToasterViewModel.showSuccess(it) }
                // The returned data may be null even on success.
                return Result.success(response.data)
            }
            401, 403 -> {
                if (requiresAuth) {
                    GlobalViewModel.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }
            9999 -> {
                // The warning appears only in development, but the failure is returned in every
                // environment.
                if (Environment.Type.DEVELOPMENT == Environment.Type.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                return Result.failure(Exception("请稍后再试"))
            }
            else -> {
                // Falls back to a generic message when the server sends no msg.
                val msg = response.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(msg)
                return Result.failure(Exception(msg))
            }
        }
    }
}
