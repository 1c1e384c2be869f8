/*
 * Sends one authenticated HTTP call and turns its outcome into a Result<Unit?>, checked in two
 * layers. The HTTP status is checked first, then the JSON Response envelope's own code. Failures
 * come back as Result.failure rather than thrown, and most of them also show a warning toast.
 * Success may show the server's msg as a success toast.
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
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

/**
 * Holds everything for one call. Each runSuspend invocation builds a fresh request from these
 * values.
 */
class ApiRequest(
        private val client: HttpClient,
        private val url: String,
        private val clearLogin: Boolean,
        private val method: HttpMethod,
        private val body: Any?,
        private val timeoutMs: Long,
        private val token: String,
)  {

    suspend fun runSuspend(): Result<Unit?> {
        val requestBuilder = HttpRequestBuilder()
        requestBuilder.url(HttpClientUtil.instance.resolveUrl(url))
        requestBuilder.method = method
        requestBuilder.timeout(TimeoutConfigurer(timeoutMs))
        // A null body sends no payload and no Content-Type. Any non-null body is declared as JSON.
        body?.let {
            requestBuilder.contentType(ContentType.Application.Json)
            requestBuilder.setBody(it)
        }
        // The Bearer header is appended on every call, whatever token holds.
        requestBuilder.headers.append("Authorization", "Bearer $token")

        val response = client.request(requestBuilder)
        // Only 200 and 204 pass this gate. Any other status, even 201, falls to else and fails
        // with a warning toast.
        when (response.status.value) {
            200, HttpStatusCode.NoContent.value -> {} // 成功
            401, 403 -> { // 需要登录或权限不足
                val message = "需要登录"
                // Auth failures show no toast; with clearLogin the session is dropped and sign-in is
                // asked for instead.
                if (clearLogin) {
                    GlobalViewModel.instance.setBusy(true)
                }
                return Result.failure(Exception(message))
            }

            else -> { // 调用失败
                val message = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(message)
                return Result.failure(Exception(message))
            }
        }

        // A body-less reply such as a 204 returns success here, before decoding is tried.
        if (HttpClientUtil.instance.isEmptyResponse(response)) {
            return Result.success(Unit)
        }

        // The returns inside onSuccess and onFailure exit runSuspend directly, because these
        // lambdas are inline. Only the body decode is guarded by runCatching.
        runCatching {
            response.body<Response<Unit?>>()
        }.onSuccess {
            // This is the envelope code, separate from HTTP status. HTTP 200 carrying code 401
            // still fails as a login error.
            when (it.code) {
                200 -> {
                    // 成功
                    it.msg?.let { msg -> ToasterViewModel.showSuccess(msg) }
                    return Result.success(it.data)
                }

                401, 403 -> {
                    // 需要登录或权限不足
                    val message = "需要登录"
                    if (clearLogin) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    return Result.failure(Exception(message))
                }

                // The toast appears only in Development, but the failure is returned in every
                // environment.
                9999 -> {
                    if (Environment.current == Environment.Development) {
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    return Result.failure(Exception("请稍后再试"))
                }

                else -> {
                    // 调用失败
                    val message = it.msg ?: "接口调用失败"
                    ToasterViewModel.showWarning(message)
                    return Result.failure(Exception(message))
                }
            }
        }.onFailure { error ->
            // 调用失败
            HttpClientUtil.instance.getLogger().e { "response = ${response.bodyAsText()} , error = $error" }
            return Result.failure(HttpClientUtil.instance.toException(error, "响应解析失败"))
        }
        return Result.failure(Exception("响应解析失败"))
    }
}
