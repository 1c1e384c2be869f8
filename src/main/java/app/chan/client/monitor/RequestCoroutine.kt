/*
 * Sends one HTTP request described by the constructor fields and turns the outcome into a Result.
 * runRequest resolves the URL through HttpClientUtil and builds the request with a per-call
 * timeout, an optional JSON body and a bearer header. It then branches on the HTTP status and, for
 * 200 or 204, on the code inside the decoded Response envelope. Toasts go through
 * ToasterViewModel, and a 401 or 403 at either level sets GlobalViewModel busy only when
 * loginRequired is true.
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
import io.ktor.client.request.headers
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

internal class RequestCoroutine(
    private val client: HttpClient,
    private val url: String,
    private val loginRequired: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMillis: Long,
    private val token: String?,
) {
    /**
     * Exceptions thrown by execute, such as connection failures or timeouts, are not caught here
     * and reach the caller rather than becoming Result.failure.
     */
    suspend fun runRequest(): Result<Unit?> {
        val resolvedUrl = HttpClientUtil.resolveUrl(url)
        // Copied to a local because inside the builder lambda the name body resolves to the
        // request builder's own body property; method is qualified below for the same reason.
        val requestBody = body
        val statement = client.prepareRequest {
            this.url(resolvedUrl)
            this.method = this@RequestCoroutine.method
            timeout(TimeoutConfigurer(timeoutMillis))
            if (requestBody != null) {
                contentType(ContentType.Application.Json)
                setBody(requestBody)
            }

            // The header is always added, so a null token gives a value of just the Bearer prefix.
            headers {
                append(
                    HttpHeaders.Authorization,
                    "Bearer ${token.orEmpty()}"
                )
            }
        }

        val response: HttpResponse = statement.execute()
        val statusCode = response.status.value

        return when (statusCode) {
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                // Checked before decoding, so a reply that HttpClientUtil reports as empty
                // succeeds with Unit instead of reaching the parser.
                if (HttpClientUtil.isEmptyResponse(response)) return Result.success(Unit)
                runCatching { response.body<Response<Unit?>>() }
                    .fold(
                        onSuccess = { apiResponse ->
                            if (apiResponse.code == HttpStatusCode.OK.value) {
                                apiResponse.msg?.let { ToasterViewModel.showSuccess(it) }
                                Result.success(apiResponse.data)
                            } else {
                                when (apiResponse.code) {
                                    HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                                        if (loginRequired) GlobalViewModel.setBusy(true)
                                        Result.failure(Exception("需要登录"))
                                    }

                                    // server-side "busy" code
                                    9999 -> {
                                        // The toast appears only when the two Environment values
                                        // match; the failure is returned either way.
                                        if (Environment.currentEnvironment == Environment.current)
                                            ToasterViewModel.showWarning("系统忙，请稍后再试")
                                        Result.failure(Exception("请稍后再试"))
                                    }

                                    else -> {
                                        val errMsg = apiResponse.msg ?: "接口调用失败"
                                        ToasterViewModel.showWarning(errMsg)
                                        Result.failure(Exception(errMsg))
                                    }
                                }
                            }
                        },
                        onFailure = { e ->
                            HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $e" }
                            Result.failure(HttpClientUtil.toException(e, "响应解析失败"))
                        }
                    )

            }

            // Same handling as the envelope-level 401/403 branch, applied to the HTTP status
            // itself.
            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (loginRequired) GlobalViewModel.setBusy(true)
                Result.failure(Exception("需要登录"))
            }

            else -> {
                // The status prints with its reason, e.g. 500 Internal Server Error, so the toast
                // and exception carry both.
                val errMsg = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(errMsg)
                Result.failure(Exception(errMsg))
            }
        }
    }
}
