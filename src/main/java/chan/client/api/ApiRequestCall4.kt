/*
 * Sends one authenticated HTTP request through Ktor and turns the reply into a Result holding a
 * TradePointAlertRuleBatchResponse or null. The flow is: build the request, check the HTTP status,
 * then decode a Response wrapper and check its own code field. Failure branches may show a warning
 * toast, or set the global view model busy when clearSession is true. Status and decoding problems
 * come back as failed Results, while errors thrown while sending the request reach the caller.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.TradePointAlertRuleBatchResponse
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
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

/**
 * 执行接口请求并解析响应
 */
class ApiRequestCall4(
    private val client: HttpClient,
    private val path: String,
    private val clearSession: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val token: String,
) {

    /**
     * Succeeds with null on HTTP 204, or when a code-200 wrapper carries null data.
     */
    suspend fun execute(scope: CoroutineScope): Result<TradePointAlertRuleBatchResponse?> {
        val requestUrl = HttpClientUtil.resolveUrl(path)


        val requestBuilder = HttpRequestBuilder().apply {
            url(requestUrl)
            this.method = this@ApiRequestCall4.method
            timeout {
                requestTimeoutMillis = timeoutMs
            }

            // With a null body, neither a payload nor the JSON content type is set.
            this@ApiRequestCall4.body?.let { payload ->

                contentType(ContentType.Application.Json)
                when (payload) {
                    is OutgoingContent -> {
                        // OutgoingContent already holds its bytes, so bodyType stays null and the
                        // client does not transform it again.
                        this.body = payload
                        bodyType = null
                    }
                    else -> {
                        this.body = payload
                        // Any other payload is tagged with the Any type info and left to the
                        // client's body transformation.
                        bodyType = typeInfo<Any>()
                    }
                }
            }
            headers {
                append("Authorization", "Bearer $token")
            }
        }

        // Only the status and body are read afterwards, so the whole outcome depends on this
        // single call.
        val response = HttpStatement(requestBuilder, client).execute()

        val httpStatusCode = response.status.value
        // A 204 has no body to decode and succeeds with null data.
        when (httpStatusCode) {
            // Only 200 falls through to decoding, so a 201 reaches the else branch and fails.
            HttpStatusCode.OK.value -> Unit
            HttpStatusCode.NoContent.value -> return Result.success(null)
            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (clearSession) {
                    GlobalViewModel.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }
            else -> {
                val errorMsg = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(errorMsg)
                return Result.failure(Exception(errorMsg))
            }
        }

        if (TradePointAlertRuleBatchResponse::class == Unit::class && HttpClientUtil.isEmptyResponse(response)) {
            return Result.success(Unit as TradePointAlertRuleBatchResponse)
        }

        // Decoding errors are captured here instead of thrown, so they reach the onFailure branch
        // below.
        val parsed = runCatching { response.body<Response<TradePointAlertRuleBatchResponse?>>() }
        parsed.fold(
            onSuccess = { it ->
                when (it.code) {
                    // The wrapper code is checked separately from the HTTP status: an HTTP 200
                    // whose wrapper code is 401 still fails with the login message.
                    HttpStatusCode.OK.value -> {
                        val msg = it.msg
                        if (msg != null) {
                            ToasterViewModel.showSuccess(msg)
                        }
                        return Result.success(it.data)
                    }
                    HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                        if (clearSession) {
                            GlobalViewModel.setBusy(true)
                        }
                        return Result.failure(Exception("需要登录"))
                    }
                    // Code 9999 always fails, but it shows a toast only when the current
                    // environment is the development one.
                    9999 -> {
                        if (Environment.DevelopmentEnvironment == Environment.current) {
                            ToasterViewModel.showWarning("系统忙，请稍后再试")
                        }
                        return Result.failure(Exception("请稍后再试"))
                    }
                    else -> {
                        // A wrapper with no msg falls back to a generic failure text, which is
                        // both shown and returned.
                        val errorMsg = it.msg ?: "接口调用失败"
                        ToasterViewModel.showWarning(errorMsg)
                        return Result.failure(Exception(errorMsg))
                    }
                }
            },
            onFailure = {
                HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $it" }
                return Result.failure(HttpClientUtil.toException(it, "响应解析失败"))
            },
        )


    }

}
