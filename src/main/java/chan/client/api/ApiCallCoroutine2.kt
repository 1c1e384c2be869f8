/*
 * Sends one authenticated HTTP request through Ktor and turns the reply into a Result holding
 * TradePointAlertRuleBatchResponse data. The URL is resolved by HttpClientUtil first. The HTTP
 * status then picks the path: 200 and 204 bodies are parsed as a Response envelope whose own code
 * decides success, retry-later, auth or error handling, while 401, 403 and other statuses are
 * handled without reading the body. Failures return as Result.failure, but only body parsing is
 * wrapped in runCatching, so exceptions from the request itself reach the caller.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.TradePointAlertRuleBatchResponse
import dzx.chan.client.userinfo.ToasterViewModel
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

class ApiCallCoroutine2() {

    suspend fun runRequest(
        client: HttpClient,
        url: String,
        handleAuthFailure: Boolean,
        method: HttpMethod,
        body: Any?,
        timeoutMs: Long,
        token: String,
    ): Result<TradePointAlertRuleBatchResponse?> {
        val resolvedUrl = HttpClientUtil.instance.resolveUrl(url)

        val response = client.prepareRequest {
            url(resolvedUrl)
            this.method = method
            timeout(RequestTimeoutConfigurer(timeoutMs))
            // With a null body, no content type is set and nothing is sent.
            body?.let {
                contentType(ContentType.Application.Json)
                setBody(it)
            }
            headers.append(HttpHeaders.Authorization, "Bearer $token")
        }.execute()

        return when (response.status.value) {
            // A 204 reply still goes through envelope parsing below.
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                if (TradePointAlertRuleBatchResponse::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(response)) {
                    return Result.success(Unit as TradePointAlertRuleBatchResponse)
                }

                // When parsing fails, the raw body text is logged before a failure is returned.
                val apiResponse = kotlin.runCatching {
                    response.body<Response<TradePointAlertRuleBatchResponse?>>()
                }.getOrElse { exception ->
                    HttpClientUtil.instance.logger.e { "response = ${response.bodyAsText()} , error = $exception" }
                    return Result.failure(HttpClientUtil.instance.toException(exception, "响应解析失败"))
                }

                // This is the application code inside the envelope, compared against HTTP code
                // numbers, so 200 here means business success.
                when (apiResponse.code) {
                    HttpStatusCode.OK.value -> {
                        // A non-null message is shown as a success toast before the data is
                        // returned.
                        apiResponse.msg?.let {
                            ToasterViewModel.showSuccess(it)
                        }
                        val data = apiResponse.data
                        // Data may be null, and that still counts as success.
                        return Result.success(data)
                    }

                    9999 -> {
                        // The warning toast appears only in the development environment, but the
                        // failure is returned in every environment.
                        if (Environment.DevelopmentEnvironment == Environment.current) {
                            ToasterViewModel.showWarning("系统忙，请稍后再试")
                        }
                        return Result.failure(Exception("请稍后再试"))
                    }

                    // An auth code inside the envelope is handled the same way as an HTTP 401 or
                    // 403 below.
                    HttpStatusCode.Forbidden.value, HttpStatusCode.Unauthorized.value -> {
                        if (handleAuthFailure) {
                            GlobalViewModel.instance.setBusy(true)
                        }
                        return Result.failure(Exception("需要登录"))
                    }

                    else -> {
                        // A null message falls back to a generic text, which is used both for the
                        // toast and for the exception.
                        val message = apiResponse.msg ?: "接口调用失败"
                        ToasterViewModel.showWarning(message)
                        return Result.failure(Exception(message))
                    }
                }
            }

            HttpStatusCode.Forbidden.value, HttpStatusCode.Unauthorized.value -> {
                if (handleAuthFailure) {
                    GlobalViewModel.instance.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }

            else -> {
                // Any other status, such as 500, puts the status into the message.
                val message = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(message)
                return Result.failure(Exception(message))
            }
        }
    }
}
