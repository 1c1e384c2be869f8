/*
 * Sends one HTTP request with an optional JSON body and turns the reply into a Result holding a
 * nullable UserInfoResponse. Success is judged twice: first by HTTP status, then by the code field
 * inside the Response envelope. Toasts are shown as side effects along the way. A 401 or 403 at
 * either level fails the same way and, when needLogin is set, calls GlobalViewModel.setBusy(true).
 */
package chan.client.api

import co.touchlab.kermit.Logger
import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.UserInfoResponse
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import kotlinx.coroutines.CoroutineScope

class ApiRequestCall8(
    private val client: HttpClient,
    private val url: String,
    private val needLogin: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) {

    @Suppress("UNCHECKED_CAST")
    suspend fun runSuspend(scope: CoroutineScope): Result<UserInfoResponse?> {
        val httpClientUtil = HttpClientUtil.instance
        // The request goes to the URL returned by HttpClientUtil.resolveUrl, not to the raw url.
        val finalUrl = httpClientUtil.resolveUrl(url)
        val response = client.request(finalUrl) {
            this.method = this@ApiRequestCall8.method
            timeout {
                requestTimeoutMillis = timeoutMs
            }
            // A null body sends no content and no content type. Any other body is labelled as
            // JSON.
            when (this@ApiRequestCall8.body) {
                null -> Unit
                is OutgoingContent -> {
                    contentType(ContentType.Application.Json)
                    setBody(this@ApiRequestCall8.body)
                    bodyType = null
                }

                else -> {
                    contentType(ContentType.Application.Json)
                    setBody<Any>(this@ApiRequestCall8.body)
                }
            }
        }
        val status = response.status.value
        // Only 200 and 204 pass. For example, a 201 reply falls through to the failure branch
        // below.
        val isSuccess = status == HttpStatusCode.OK.value || status == HttpStatusCode.NoContent.value
        if (!isSuccess) {
            // This branch returns without a toast, unlike other failed statuses.
            if (status == HttpStatusCode.Unauthorized.value || status == HttpStatusCode.Forbidden.value) {
                if (needLogin) {
                    GlobalViewModel.instance.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }
            val errMsg = "接口调用失败：${response.status}"
            ToasterViewModel.showWarning(errMsg)
            return Result.failure(Exception(errMsg))
        }

        // Unit-typed calls accept an empty body without parsing
        if (UserInfoResponse::class == Unit::class && httpClientUtil.isEmptyResponse(response)) {
            return Result.success(Unit as UserInfoResponse)
        }

        // runCatching stops a decode error from escaping. The raw body text is then logged along
        // with the error.
        val parsed = runCatching {
            response.body<Response<UserInfoResponse?>>()
        }
        parsed.onFailure { error ->
            httpClientUtil.logger.e {
                "response = ${response.bodyAsText()} , error = $error"
            }
            // The return exits runSuspend because onFailure is inline. As a result, getOrThrow
            // below only runs on a parsed response.
            return Result.failure(httpClientUtil.toException(error, "响应解析失败"))
        }
        val apiResponse = parsed.getOrThrow()

        // The envelope code is separate from the HTTP status. An HTTP 200 reply whose code is 401
        // still fails here.
        return when (apiResponse.code) {
            200 -> {
                apiResponse.msg?.let { ToasterViewModel.showSuccess(it) }
                // A null data field still counts as success.
                Result.success(apiResponse.data)
            }

            401, 403 -> {
                if (needLogin) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            9999 -> {
                // Outside the development environment this case fails without showing a toast.
                if (Environment.DevelopmentEnvironment == Environment.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                Result.failure(Exception("请稍后再试"))
            }

            else -> {
                // When the server sends no msg, a fixed text is used for both the toast and the
                // exception.
                val msg = apiResponse.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(msg)
                Result.failure(Exception(msg))
            }
        }
    }
}
