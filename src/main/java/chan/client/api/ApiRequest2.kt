/*
 * Sends one HTTP request built from the constructor values and turns the outcome into a Kotlin
 * Result. It resolves the URL, sends an optional JSON body with a per-request timeout, checks the
 * HTTP status, then decodes the response envelope and branches on its own code field. Auth
 * failures at either level may set the global busy flag, other failures show a warning toast, and
 * decode errors are logged.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.MemberWithdrawHistoryResponse
import dzx.chan.client.api.data.Response
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import kotlin.Result
import kotlinx.coroutines.CoroutineScope

class ApiRequest2(
    val client: HttpClient,
    val url: String,
    val clearSessionOnAuthFail: Boolean,
    val method: HttpMethod,
    val body: Any?,
    val timeoutMillis: Long,
) {

    /**
     * Inline with a reified T so the type exists at runtime for the Unit check and for decoding
     * Response<T>; a success may carry null when data is null.
     */
    suspend inline fun <reified T> CoroutineScope.startRequest(): Result<T?> {
        val finalUrl = HttpClientUtil.resolveUrl(url)
        // Captured here because the request builder has its own `body` property.
        val requestBody = body
        val response: HttpResponse = client.request {
            url(finalUrl)
            method = this@ApiRequest2.method

            timeout(RequestTimeoutConfigurer(timeoutMillis))

            // A null body sends no content and no JSON content type.
            if (requestBody != null) {
                contentType(ContentType.Application.Json)
                when (requestBody) {
                    is OutgoingContent -> setBody(requestBody)
                    else -> {
                        setBody(requestBody)
                    }
                }
            }
        }

        val status: HttpStatusCode = response.status
        // Only 200 and 204 pass; a 404, for example, reaches the else branch and shows a warning
        // with the status.
        if (status != HttpStatusCode.OK && status != HttpStatusCode.NoContent) {
            return when (status) {
                HttpStatusCode.Forbidden,
                HttpStatusCode.Unauthorized -> {
                    // The busy flag is set only when clearSessionOnAuthFail is true, and no toast
                    // is shown.
                    if (clearSessionOnAuthFail) {
                        GlobalViewModel.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }
                else -> {
                    val message = "接口调用失败：${response.status}"
                    ToasterViewModel.showWarning(message)
                    Result.failure(Exception(message))
                }
            }
        }

        // A Unit result with an empty body returns success without decoding, since decoding an
        // empty body as Response would fail.
        if (T::class == Unit::class && HttpClientUtil.isEmptyResponse(response)) {
            @Suppress("UNCHECKED_CAST")
            return Result.success(Unit as T)
        }

        // Decode errors are caught into a Result so they reach onFailure below instead of
        // propagating.
        val resultResponse = try {
            Result.success(response.body<Response<T>>())
        } catch (error: Throwable) {
            Result.failure(error)
        }

        resultResponse.onSuccess { payload ->
            return when (payload.code) {
                HttpStatusCode.OK.value -> {
                    payload.msg?.let { ToasterViewModel.showSuccess(it) }
                    Result.success(payload.data)
                }
                HttpStatusCode.Unauthorized.value,
                HttpStatusCode.Forbidden.value -> {
                    if (clearSessionOnAuthFail) {
                        GlobalViewModel.setBusy(true)
                    }
                    val message = "需要登录"
                    Result.failure(Exception(message))
                }
                // This code fails in every environment but shows the warning only in development.
                9999 -> {
                    if (Environment.DevelopmentEnvironment == Environment.current) {
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    Result.failure(Exception("请稍后再试"))
                }
                else -> {
                    val message = payload.msg ?: "接口调用失败"
                    ToasterViewModel.showWarning(message)
                    Result.failure(Exception(message))
                }
            }
        }.onFailure { error ->
            HttpClientUtil.logger.e {
                "response = ${response.bodyAsText()} , error = $error"
            }
            // The raw body is logged first, then the error is converted with the util's
            // toException.
            return Result.failure(with(HttpClientUtil) { error.toException("响应解析失败") })
        }

        return Result.failure(Exception("未知错误"))
    }

}
