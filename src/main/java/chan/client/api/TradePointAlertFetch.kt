/*
 * Wraps one HTTP call that returns a list of trade point alerts, turning every outcome into a
 * Result instead of throwing for HTTP or server errors. invoke builds the request from the
 * constructor fields, runs it, checks the HTTP status, then decodes the Response envelope and
 * branches on its own code. At both levels, 401 or 403 sets the global busy flag when logoutFlag
 * is true, and most other failures show a warning toast. Success returns the envelope's data,
 * which may be null.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.TradePointAlertResponse
import co.touchlab.kermit.Severity
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.coroutineScope

/**
 * 交易点提醒接口调用封装，以 Result 返回。
 */
class TradePointAlertFetch(
    private val httpClient: HttpClient,
    private val url: String,
    private val logoutFlag: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) {
    suspend operator fun invoke(): Result<List<TradePointAlertResponse>?> = coroutineScope {
        val requestUrl = HttpClientUtil.resolveUrl(url)

        // The JSON content type and body are set only when body is non-null, so a bodiless request
        // sends no content type.
        val statement = httpClient.prepareRequest(requestUrl) {
            this.method = this@TradePointAlertFetch.method
            timeout {
                requestTimeoutMillis = timeoutMs
            }
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }

        val statusResponse = statement.execute()

        // Only 200 and 204 continue to decoding. For example, a 500 shows the toast "接口调用失败：500
        // Internal Server Error" and returns a failure with that message.
        if (statusResponse.status != HttpStatusCode.OK && statusResponse.status != HttpStatusCode.NoContent) {
            return@coroutineScope when (statusResponse.status) {
                HttpStatusCode.Unauthorized, HttpStatusCode.Forbidden -> {
                    if (logoutFlag) GlobalViewModel.setBusy(true)
                    Result.failure(Exception("需要登录"))
                }

                else -> {
                    val errorMessage = "接口调用失败：${statusResponse.status}"
                    ToasterViewModel.showWarning(errorMessage)
                    Result.failure(Exception(errorMessage))
                }
            }
        }

        if (List::class == Unit::class && HttpClientUtil.isEmptyResponse(statusResponse)) {
            @Suppress("UNCHECKED_CAST")
            return@coroutineScope Result.success(Unit as List<TradePointAlertResponse>)
        }

        val response = runCatching {
            statusResponse.body<Response<List<TradePointAlertResponse>?>>()
        }.getOrElse { error ->
            val logger = HttpClientUtil.getLogger()
            // The raw body is read and logged only when the logger's minimum severity lets Error
            // messages through.
            if (logger.config.minSeverity <= Severity.Error) {
                val bodyText = statusResponse.bodyAsText()
                logger.e { "response = $bodyText , error = $error" }
            }
            return@coroutineScope Result.failure(
                HttpClientUtil.toException(
                    error,
                    "响应解析失败"
                )
            )
        }

        // This is the envelope's code, not the HTTP status, so an HTTP 200 reply can still end in
        // a 401 failure here.
        when (response.code) {
            200 -> {
                response.msg?.let { ToasterViewModel.showSuccess(it) }
                Result.success(response.data)
            }

            401, 403 -> {
                if (logoutFlag) GlobalViewModel.setBusy(true)
                Result.failure(Exception("需要登录"))
            }

            // The toast appears only in the development environment, but this case returns a
            // failure in every environment.
            9999 -> {
                if (Environment.DevelopmentEnvironment == Environment.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                Result.failure(Exception("请稍后再试"))
            }

            else -> {
                // When the server sends no msg, the generic text is used for both the toast and
                // the exception.
                val errorMessage = response.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(errorMessage)
                Result.failure(Exception(errorMessage))
            }
        }
    }
}
