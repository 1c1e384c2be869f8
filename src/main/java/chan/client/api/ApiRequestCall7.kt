/*
 * Sends one authenticated JSON request and turns the outcome into a Result that holds the decoded
 * data field or a failure. runSuspend resolves the URL, then attaches any body as JSON, a bearer
 * token and a per-request timeout. It checks the HTTP status first, then decodes a Response
 * envelope whose own code selects success, login, busy or warning handling. Side effects go
 * through the GlobalViewModel and ToasterViewModel singletons, so callers get both a Result and
 * on-screen feedback.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class ApiRequestCall7(
    private val client: HttpClient,
    private val url: String,
    private val needLogin: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val token: String
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<Unit?> {
        val resolveUrl = HttpClientUtil.instance.resolveUrl(url)
        val httpResponse: HttpResponse = client.prepareRequest {
            url(resolveUrl)
            this.method = this@ApiRequestCall7.method
            timeout {
                requestTimeoutMillis = timeoutMs
            }
            // A null body sends no payload and no JSON content type.
            body?.let {
                contentType(ContentType.Application.Json)
                // OutgoingContent clears bodyType; any other object is tagged with typeInfo<Any>()
                // for the content converter.
                if (it is OutgoingContent) {
                    setBody(it)
                    bodyType = null
                } else {
                    setBody(it)
                    bodyType = typeInfo<Any>()
                }

            }
            headers.append(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        val code = httpResponse.status.value
        // HTTP 401 or 403 fails before the body is read; setBusy(true) runs only when needLogin is
        // set.
        if (code == 401 || code == 403) {
            if (needLogin) {
                GlobalViewModel.instance.setBusy(true)
            }
            return Result.failure(Exception("需要登录"))
        }
        // Only 200 and 204 go on; for example, a 500 shows a warning with the status text and
        // returns a failure carrying that text.
        if (code != 200 && code != HttpStatusCode.NoContent.value) {
            val errMsg = "接口调用失败：${httpResponse.status}"
            ToasterViewModel.showWarning(errMsg)
            return Result.failure(Exception(errMsg))
        }
        // When isEmptyResponse reports true, the call succeeds with Unit and skips decoding.
        if (HttpClientUtil.instance.isEmptyResponse(httpResponse)) return Result.success(Unit)
        val result: Result<Response<Unit?>> = runCatching { httpResponse.body<Response<Unit?>>() }
        val throwable = result.exceptionOrNull()
        if (throwable != null) {
            // The logger block reads the raw body text and pairs it with the decode error; the
            // failure returned wraps the throwable through toException.
            with(HttpClientUtil.instance.logger) {
                e {
                    val responseMsg = httpResponse.bodyAsText()
                    "response = $responseMsg , error = $throwable"
                }
            }
            return Result.failure(HttpClientUtil.instance.toException(throwable, "响应解析失败"))
        }
        val response = result.getOrThrow()
        // The envelope code is checked apart from the HTTP status, so an HTTP 200 can still fail
        // here.
        return when (response.code) {
            200 -> {
                // A non-null msg is shown as a success toast, and data may still be null.
                response.msg?.let {
                    ToasterViewModel.showSuccess(it)
                }
                Result.success(response.data)
            }

            401, 403 -> {
                if (needLogin) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            // Code 9999 always fails, but its warning toast appears only in the development
            // environment.
            9999 -> {
                if (Environment.DevelopmentEnvironment == Environment.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                Result.failure(Exception("请稍后再试"))
            }

            else -> {
                // Other codes show msg, or a default text when msg is null, and fail with that
                // same text.
                val errMsg = response.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(errMsg)
                Result.failure(Exception(errMsg))
            }
        }
    }
}
