/*
 * Sends one HTTP request carrying a Bearer token and turns the reply into a Result holding a
 * possibly null TradePointAlertRuleResponse. execute first screens the HTTP status, then decodes
 * the body as a Response envelope and branches again on that envelope's own code. Failures become
 * Result.failure, sometimes after a warning toast, and 401 or 403 also call setBusy(true) when
 * logoutOnUnauthorized is set.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.TradePointAlertRuleResponse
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
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

/**
 * Holds every setting for a single request, so each execute call sends the same request again.
 */
class TradePointAlertRuleFetcher(
    private val client: HttpClient,
    private val path: String,
    private val logoutOnUnauthorized: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val token: String,
) {
    suspend fun execute(): Result<TradePointAlertRuleResponse?> {
        val httpClientUtil = HttpClientUtil.instance
        val requestBody = body
        val httpResponse = client.prepareRequest {
            url(httpClientUtil.resolveUrl(path))
            // The qualifier is needed because, inside the builder, a bare method is the builder's
            // own property, so it would assign to itself.
            method = this@TradePointAlertRuleFetcher.method
            timeout { requestTimeoutMillis = timeoutMs }

            // With a null body the request has no Content-Type header and no body.
            if (requestBody != null) {
                contentType(ContentType.Application.Json)
                setBody(requestBody)
            }
            headers.append("Authorization", "Bearer $token")
        }.execute()

        // Only HTTP 200 and 204 go on to decoding; for example, a 500 shows a warning with the
        // status and fails.
        when (httpResponse.status.value) {
            200, HttpStatusCode.NoContent.value -> Unit
            else -> {
                val exception = when (httpResponse.status.value) {
                    401,
                    403,
                    -> {
                        // Auth failures show no toast here, unlike the other error statuses.
                        if (logoutOnUnauthorized) {
                            GlobalViewModel.instance.setBusy(true)
                        }
                        Exception("需要登录")
                    }

                    else -> {
                        val message = "接口调用失败：${httpResponse.status}"
                        ToasterViewModel.showWarning(message)
                        Exception(message)
                    }
                }
                return Result.failure(exception)
            }
        }

        if (TradePointAlertRuleResponse::class == Unit::class && httpClientUtil.isEmptyResponse(
                httpResponse
            )
        ) {
            @Suppress("UNCHECKED_CAST")
            return Result.success(Unit as TradePointAlertRuleResponse)
        }

        val resultInner =
            runCatching { httpResponse.body<Response<TradePointAlertRuleResponse?>>() }
        // On a decode error the raw text is logged and a failure is returned; otherwise run
        // continues on the decoded envelope.
        resultInner.getOrElse {
            HttpClientUtil.instance.logger.e { "response = ${httpResponse.bodyAsText()} , error = $it" }
            return Result.failure(HttpClientUtil.instance.toException(it, "响应解析失败"))
        }.run {
            // This code is separate from the HTTP status, so an HTTP 200 reply can still end in
            // failure here.
            when (code) {
                // A null data still counts as success and yields success(null).
                200 -> {
                    if (msg != null) {
                        ToasterViewModel.showSuccess(msg)
                    }
                    // 请求成功
                    return data.let(Result.Companion::success)
                }

                401,
                403,
                    -> {
                    // 需要登录
                    if (logoutOnUnauthorized) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    return Result.failure(Exception("需要登录"))
                }

                // The toast appears only in the development environment, but failure is returned
                // in every environment.
                9999 -> {
                    if (Environment.DevelopmentEnvironment == Environment.current) {
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    return Result.failure(Exception("请稍后再试"))

                }

                else -> {
                    // Falls back to a default message when the server sends none.
                    val message = msg ?: "接口调用失败"
                    ToasterViewModel.showWarning(message)
                    return Result.failure(Exception(message))
                }
            }
        }
    }
}
