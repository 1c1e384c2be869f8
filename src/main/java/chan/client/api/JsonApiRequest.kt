/*
 * Sends one HTTP request built from the constructor's settings through the given Ktor client and
 * turns the outcome into a Result. The HTTP status is checked first, and only 200 and 204 go on to
 * body parsing. The JSON body is then read as a Response wrapper, and the wrapper's own code
 * decides between success, login required, busy and general failure. HTTP errors other than
 * 401/403, and unexpected wrapper codes, also show a warning toast.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.MemberInfoResponse
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

internal class JsonApiRequest(
    private val client: HttpClient,
    private val url: String,
    private val useAuth: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMillis: Long,
) {
    suspend fun invokeCoroutine(
        scope: CoroutineScope,
    ): Result<MemberInfoResponse?> {
        val requestUrl = HttpClientUtil.resolveUrl(url)
        val requestBuilder = HttpRequestBuilder().apply {
            url(requestUrl)
            this.method = this@JsonApiRequest.method
            timeout(RequestTimeoutConfigurer(timeoutMillis))
            // Content type and body are set only when a body was given, so a null body sends no
            // payload and no JSON header.
            this@JsonApiRequest.body?.let {
                contentType(ContentType.Application.Json)
                // An OutgoingContent is passed as it is; any other object goes to setBody with the
                // type info of Any.
                if (it is OutgoingContent) {
                    setBody(it)
                } else {
                    setBody(it, typeInfo<Any>())
                }
            }
        }
        val response = HttpStatement(requestBuilder, client).execute()
        // Both 401 and 403 mean login is required, and with useAuth the global busy flag is set.
        // Any other status besides 200 and 204 fails with the status text in both the toast and
        // the exception.
        when (response.status.value) {
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> Unit
            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (useAuth) {
                    GlobalViewModel.instance.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }

            else -> {
                val msg = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(msg)
                return Result.failure(Exception(msg))
            }
        }

        if (MemberInfoResponse::class == Unit::class && HttpClientUtil.isEmptyResponse(response)) {
            return Result.success(Unit as MemberInfoResponse?)
        }

        // A malformed body is caught here, so it logs the raw text with the error and returns a
        // failure instead of throwing.
        val apiResponseResult = runCatching {
            response.body<Response<MemberInfoResponse?>>()
        }
        apiResponseResult.exceptionOrNull()?.let { error ->
            HttpClientUtil.getLogger().e { "response = ${response.bodyAsText()} , error = $error" }
            return Result.failure(HttpClientUtil.toException(error, "响应解析失败"))
        }
        val apiResponse = apiResponseResult.getOrThrow()

        // The wrapper code is separate from the HTTP status. For example, HTTP 200 carrying code
        // 401 still ends as login required.
        return when (apiResponse.code) {
            200 -> {
                apiResponse.msg?.let {
                    ToasterViewModel.showSuccess(it)
                }
                // The data may be null even on success, so the caller can receive
                // Result.success(null).
                Result.success(apiResponse.data)
            }

            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (useAuth) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            // Server busy; the toast is only shown in the development environment
            9999 -> {
                if (Environment.DevelopmentEnvironment == Environment.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                Result.failure(Exception("请稍后再试"))
            }

            else -> {
                val msg = apiResponse.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(msg)
                Result.failure(Exception(msg))
            }
        }
    }
}
