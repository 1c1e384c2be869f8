/*
 * Performs one HTTP call for a kline snapshot and turns the outcome into a Result. The URL is
 * resolved through HttpClientUtil, then sent with the configured method and timeout; a JSON body
 * is attached only when one is supplied. The HTTP status is checked first. The body is then
 * decoded as a Response envelope whose own code is checked again with a similar mapping, so 401 or
 * 403 at either level yields a login failure. Other failures also show a warning toast, while a
 * successful envelope returns its data, which may be null.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.KlineSnapshotResponse
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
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

class KlineSnapshotFetchLambda(
    private val client: HttpClient,
    private val url: String,
    private val requireLogin: Boolean,
    private val method: HttpMethod,
    private val requestBody: Any?,
    private val timeoutMs: Long,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<KlineSnapshotResponse?> {
        val httpClientUtil = HttpClientUtil

        val resolvedUrl = httpClientUtil.resolveUrl(url)
        val response = client.request {
            url(resolvedUrl)
            method = this@KlineSnapshotFetchLambda.method
            timeout { requestTimeoutMillis = timeoutMs }

            // With no request body, no content type is set either, so body-less calls carry no
            // JSON header.
            if (requestBody != null) {
                contentType(ContentType.Application.Json)
                setBody(requestBody)
            }
        }

        val httpStatus = response.status.value
        // Only 200 and 204 pass this gate; for example, a 500 falls to the else branch and toasts
        // a message containing the status.
        if (httpStatus != HttpStatusCode.OK.value && httpStatus != HttpStatusCode.NoContent.value) {
            return when (httpStatus) {
                HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                    // With requireLogin set, a 401 or 403 also sets the global busy flag before
                    // failing; otherwise the failure returns without any toast.
                    if (requireLogin) {
                        GlobalViewModel.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }

                else -> {
                    val msg = "接口调用失败：${response.status}"
                    ToasterViewModel.showWarning(msg)
                    Result.failure(Exception(msg))
                }
            }
        }

        if (KlineSnapshotResponse::class == Unit::class && httpClientUtil.isEmptyResponse(response)) {
            @Suppress("UNCHECKED_CAST")
            return Result.success(Unit as KlineSnapshotResponse)
        }

        // Decoding errors are captured rather than thrown, so the failure branch can log them
        // alongside the raw body text.
        val result = runCatching {
            response.body<Response<KlineSnapshotResponse?>>()
        }
        return result.fold(
            onSuccess = {
                when (it.code) {
                    // The envelope's code is compared against HTTP status values; 200 here shows
                    // the envelope message as a success toast when one is present.
                    HttpStatusCode.OK.value -> {
                        it.msg?.let { msg -> ToasterViewModel.showSuccess(msg) }
                        Result.success(it.data)
                    }

                    HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                        if (requireLogin) {
                            GlobalViewModel.setBusy(true)
                        }
                        Result.failure(Exception("需要登录"))
                    }

                    // Code 9999 shows a toast only in the development environment, but it always
                    // returns a failure.
                    9999 -> {
                        if (Environment.DevelopmentEnvironment == Environment.current) {
                            ToasterViewModel.showWarning("系统忙，请稍后再试")
                        }
                        Result.failure(Exception("请稍后再试"))
                    }

                    else -> {
                        // A generic message replaces a missing msg, so the toast and the exception
                        // always carry text.
                        val msg = it.msg ?: "接口调用失败"
                        ToasterViewModel.showWarning(msg)
                        Result.failure(Exception(msg))
                    }
                }
            },
            onFailure = {
                httpClientUtil.logger.e(message = {
                    "response = ${response.bodyAsText()} , error = $it"
                })
                Result.failure(httpClientUtil.toException(it, "响应解析失败"))
            },
        )
    }
}
