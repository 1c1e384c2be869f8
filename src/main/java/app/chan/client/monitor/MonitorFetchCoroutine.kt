/*
 * Sends one HTTP request for monitor log receipts and turns the outcome into a Result. The request
 * is built from the resolved URL, an optional JSON body and a bearer header. Statuses other than
 * 200 and 204 fail at once. Otherwise the body is decoded as a Response wrapper, whose own code
 * chooses between success, login-required, 9999 or generic failure. Login failures set the global
 * busy flag only when requireLogin is true, and most other failures also show a warning toast.
 */
package app.chan.client.monitor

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
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

internal class MonitorFetchCoroutine(
    private val client: HttpClient,
    private val url: String,
    private val requireLogin: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val token: String?
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<List<MonitorLogReceipt>?> {

        // The stored url goes through HttpClientUtil.resolveUrl, and the result is the address
        // actually requested.
        val fullUrl = HttpClientUtil.instance.resolveUrl(url)

        val response = client.prepareRequest {
            url(fullUrl)
            method = this@MonitorFetchCoroutine.method
            // timeoutMs applies as the request timeout for this call only.
            timeout { requestTimeoutMillis = timeoutMs }

            // Content type and body are set only for a non-null body, so calls without a body send
            // no JSON Content-Type.
            if (this@MonitorFetchCoroutine.body != null) {
                contentType(ContentType.Application.Json)
                setBody(this@MonitorFetchCoroutine.body)
            }
            // A null token still sends the header, as "Bearer " with an empty credential.
            headers.append(HttpHeaders.Authorization, "Bearer ${token.orEmpty()}")
        }.execute()

        // 处理非200响应
        val httpCode = response.status.value
        // Both 200 and 204 go on to parsing; for example, a 404 falls to the else branch and shows
        // a warning naming the status.
        if (httpCode != HttpStatusCode.OK.value && httpCode != HttpStatusCode.NoContent.value) {
            when (httpCode) {
                // No toast is shown for 401 or 403; with requireLogin the global busy flag is
                // raised before failing.
                HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                    if (requireLogin) GlobalViewModel.instance.setBusy(true)
                    return Result.failure(Exception("需要登录"))
                }
                else -> {
                    val errorMessage = "接口调用失败：${response.status}"
                    ToasterViewModel.showWarning(errorMessage)
                    return Result.failure(Exception(errorMessage))
                }
            }
        }

        // 仅当目标类型为 Unit 且响应为空时直接返回
        if (List::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(response)) {
            @Suppress("UNCHECKED_CAST")
            return Result.success(Unit as List<MonitorLogReceipt>)
        }

        // Decoding errors are captured rather than thrown, so they can be logged together with the
        // raw body below.
        val result = runCatching {
            response.body<Response<List<MonitorLogReceipt>?>>()
        }

        val cause = result.exceptionOrNull()
        if (cause == null) {
            // 解析成功
            val wrapper = result.getOrThrow()
            // The wrapper's code is checked separately, because an HTTP 200 can still carry a
            // failing code in the body.
            when (wrapper.code) {
                HttpStatusCode.OK.value -> {
                    val success = wrapper.msg
                    // A non-null msg on success is shown as a success toast.
                    if (success != null) ToasterViewModel.showSuccess(success)
                    return Result.success(wrapper.data)
                }
                HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                    if (requireLogin) GlobalViewModel.instance.setBusy(true)
                    return Result.failure(Exception("需要登录"))
                }
                9999 -> {
                    // The warning toast appears only when the current environment is PRODUCTION,
                    // but the failure is returned in every environment.
                    if (Environment.Type.PRODUCTION == Environment.Type.current) {
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    return Result.failure(Exception("请稍后再试"))
                }
                else ->{
                    // When msg is null a generic message is used, and that text is both toasted
                    // and returned as the failure.
                    val msg = wrapper.msg ?: "接口调用失败"
                    ToasterViewModel.showWarning(msg)
                    return Result.failure(Exception(msg))
                }
            }
        }else{
            // 响应解析失败
            HttpClientUtil.instance.logger.e {
                "response = ${response.bodyAsText()} , error = $cause"
            }
            // The parse error is converted by HttpClientUtil.toException with a parse-failure
            // message rather than returned as is.
            return Result.failure(HttpClientUtil.instance.toException(cause, "响应解析失败"))
        }
    }
}
