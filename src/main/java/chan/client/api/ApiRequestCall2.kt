/*
 * Sends one HTTP request built from the constructor's settings and turns the outcome into a Result
 * of MemberReferralInviteResponse. The HTTP status is checked first. On 200 or 204 the body is
 * decoded as a Response envelope, and the envelope's own code then decides between success, login
 * handling and a warning. Failures are returned as Result.failure rather than thrown. Most of them
 * also show a toast through ToasterViewModel.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.MemberReferralInviteResponse
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the settings for one request; each runRequest call sends a fresh request built from them.
 */
class ApiRequestCall2(
    private val client: HttpClient,
    private val url: String,
    private val requireLogin: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) {
    suspend fun runRequest(
        scope: CoroutineScope
    ): Result<MemberReferralInviteResponse?> {
        // The stored url is passed through resolveUrl, and only the resolved result is requested.
        val realUrl = HttpClientUtil.instance.resolveUrl(url)
        val response = client.request {
            url(realUrl)
            method = this@ApiRequestCall2.method
            // requestTimeoutMillis set here applies to this single request.
            timeout {
                requestTimeoutMillis = timeoutMs
            }
            // The JSON content type and the body are set only when a body exists, so a null body
            // sends no payload.
            if (this@ApiRequestCall2.body != null) {
                contentType(ContentType.Application.Json)
                setBody(this@ApiRequestCall2.body)
            }
        }
        when (val statusCode = response.status.value) {
            200, HttpStatusCode.NoContent.value -> {
                // An empty body is only accepted when no data is expected
                if (MemberReferralInviteResponse::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(response)) {
                    @Suppress("CAST_NEVER_SUCCEEDS")
                    return Result.success(Unit as MemberReferralInviteResponse)
                }
                // A parse error is caught instead of thrown. It is logged with the raw response
                // text and converted by toException into a failed Result.
                val parsed = runCatching { response.body<Response<MemberReferralInviteResponse?>>() }
                parsed.exceptionOrNull()?.let { error ->
                    val l = HttpClientUtil.instance.getLogger()
                    l.e { "response = ${response.bodyAsText()} , error = $error" }
                    return Result.failure(HttpClientUtil.instance.toException(error, "响应解析失败"))
                }
                val wrapper = parsed.getOrThrow()
                // The envelope code is separate from the HTTP status, so an HTTP 200 can still
                // carry 401, 9999 or any other error code.
                return when (wrapper.code) {
                    200 -> {
                        // A non-null msg is shown as a success toast. The data may be null and
                        // still counts as success.
                        wrapper.msg?.let { ToasterViewModel.showSuccess(it) }
                        Result.success(wrapper.data)
                    }
                    // Mirrors the HTTP-level 401/403 branch: setBusy(true) is called only when
                    // requireLogin is true, and the result is a failure either way.
                    401, 403 -> {
                        if (requireLogin) {
                            GlobalViewModel.instance.setBusy(true)
                        }
                        Result.failure(Exception("需要登录"))
                    }
                    // For code 9999 the warning toast appears only in the development environment;
                    // elsewhere the failure is returned without a toast.
                    9999 -> {
                        if (Environment.DevelopmentEnvironment == Environment.current) {
                            ToasterViewModel.showWarning("系统忙，请稍后再试")
                        }
                        Result.failure(Exception("请稍后再试"))
                    }
                    else -> {
                        // When msg is null a fixed fallback text is used, and the same text is
                        // both toasted and carried in the exception.
                        val msg = wrapper.msg ?: "接口调用失败"
                        ToasterViewModel.showWarning(msg)
                        Result.failure(Exception(msg))
                    }
                }
            }
            // Handles a 401 or 403 HTTP status before any body is read.
            401, 403 -> {
                if (requireLogin) {
                    GlobalViewModel.instance.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }
            else -> {
                // The message embeds response.status, which in Ktor prints as code and
                // description, for example "404 Not Found".
                val message = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(message)
                return Result.failure(Exception(message))
            }
        }
    }
}
