/*
 * Sends one HTTP request to a resolved path and turns the outcome into a Result holding a nullable
 * Long. Failure is decided twice: first from the HTTP status, then from the code inside the parsed
 * Response envelope. Login failures (401/403) may set the global busy flag. Other failures show a
 * warning toast. Parse errors are logged and wrapped rather than thrown.
 */
package chan.client.api

import co.touchlab.kermit.Severity
import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class ApiCallLambda6(private val client: HttpClient, private val path: String, private val requireLogin: Boolean, private val method: HttpMethod, private val body: Any?, private val timeoutMs: Long, private val token: String) {
    suspend fun runSuspend(scope: CoroutineScope): Result<Long?> {
        val httpUrl: String = HttpClientUtil.resolveUrl(path)
        val httpRequestBuilder: HttpRequestBuilder = HttpRequestBuilder()
        httpRequestBuilder.url(httpUrl)
        httpRequestBuilder.method = method
        // The timeout applies to this request only, overriding any client default.
        httpRequestBuilder.timeout { requestTimeoutMillis = timeoutMs }
        if (body != null) {
            httpRequestBuilder.contentType(ContentType.Application.Json)
            // OutgoingContent is already encoded, so bodyType is null and no serializer runs; any
            // other object gets typeInfo<Any> so the client's content negotiation serializes it as
            // JSON.
            if (body is OutgoingContent) {
                httpRequestBuilder.body = body
                httpRequestBuilder.bodyType = null
            } else {
                httpRequestBuilder.body = body
                httpRequestBuilder.bodyType = typeInfo<Any>()
            }
        }
        httpRequestBuilder.headers.append("Authorization", "Bearer $token")
        val httpResponse: HttpResponse = HttpStatement(httpRequestBuilder, client).execute()
        val code: Int = httpResponse.status.value
        // Only 200 and 204 pass through. For example, a 404 shows the warning "接口调用失败：404 Not
        // Found" and returns that message as the failure.
        if (code != 200 && code != HttpStatusCode.NoContent.value) {
            // 401 and 403 return "login required" with no toast; the busy flag is set only when
            // requireLogin is true.
            if (code == 401 || code == 403) {
                if (requireLogin) {
                    GlobalViewModel.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            } else {
                val errorMsg: String = "接口调用失败：" + httpResponse.status
                ToasterViewModel.showWarning(errorMsg)
                return Result.failure(Exception(errorMsg))
            }
        }
        if (Long::class == Unit::class && HttpClientUtil.isEmptyResponse(httpResponse)) {
            return Result.success(Unit as Long?)
        }
        // runCatching captures deserialization errors so they reach the logging branch instead of
        // escaping runSuspend.
        val rawResult: Result<Response<Long?>> = runCatching {
            httpResponse.call.bodyNullable(typeInfo<Response<Long?>>()) as Response<Long?>
        }
        val parseError: Throwable? = rawResult.exceptionOrNull()
        if (parseError == null) {
            val response: Response<Long?> = rawResult.getOrThrow()
            // This is the application code carried in the body, separate from the HTTP status. An
            // HTTP 200 whose body has code 500 still fails through the else branch.
            when (response.code) {
                200 -> {
                    if (response.msg != null) {
                        ToasterViewModel.showSuccess(response.msg)
                    }
                    return Result.success(response.data)
                }
                401, 403 -> {
                    if (requireLogin) {
                        GlobalViewModel.setBusy(true)
                    }
                    return Result.failure(Exception("需要登录"))
                }
                9999 -> {
                    // Code 9999 always fails, but the busy toast appears only in the DEFAULT
                    // environment.
                    if (Environment.Type.DEFAULT == Environment.Type.getCurrent()) {
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    return Result.failure(Exception("请稍后再试"))
                }
                else -> {
                    // Falls back to a generic message when the server sends no msg.
                    val errorMsg: String = response.msg ?: "接口调用失败"
                    ToasterViewModel.showWarning(errorMsg)
                    return Result.failure(Exception(errorMsg))
                }
            }
        } else {
            val logService = HttpClientUtil.getLogger()
            val tag = logService.tag
            // Logs only when the logger's minimum severity is Error or lower, so the body is read
            // as text only in that case.
            if (logService.config.minSeverity.compareTo(Severity.Error) <= 0) {
                logService.processLog(
                    Severity.Error,
                    tag,
                    null,
                    "response = " + httpResponse.bodyAsText() + " , error = " + parseError
                )
            }
            // The raw cause is passed to toException together with the "response parse failed"
            // message.
            return Result.failure(HttpClientUtil.toException(parseError, "响应解析失败"))
        }
    }
}
