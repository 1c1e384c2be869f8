/*
 * Sends one configured HTTP request and turns the reply into a Result holding a list of member
 * change log entries. fetch builds the request from the constructor's URL, method, optional JSON
 * body and timeout, then branches on the HTTP status and, for 200 or 204, on the code inside the
 * decoded Response envelope. Messages go to ToasterViewModel, and 401 or 403 at either level can
 * set GlobalViewModel busy. Handled failures come back as Result.failure, while exceptions from
 * the request call itself propagate.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.MemberChangeLogResponse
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
import kotlinx.coroutines.CoroutineScope

/**
 * Each instance holds one fixed request, so every fetch call sends the same request again.
 */
class MemberChangeLogFetcher(
    private val httpClient: HttpClient,
    private val url: String,
    private val reLogin: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) {
    suspend fun fetch(scope: CoroutineScope): Result<List<MemberChangeLogResponse>?> {
        val response: HttpResponse = httpClient.request {
            url(HttpClientUtil.resolveUrl(this@MemberChangeLogFetcher.url))
            method = this@MemberChangeLogFetcher.method
            timeout { requestTimeoutMillis = timeoutMs }
            // The JSON content type and body are set only when a body exists.
            if (this@MemberChangeLogFetcher.body != null) {
                contentType(ContentType.Application.Json)
                setBody(this@MemberChangeLogFetcher.body)
            }
        }
        val statusCode = response.status.value
        when (statusCode) {
            // A 204 takes the same decoding path as a 200.
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                if (List::class == Unit::class && HttpClientUtil.isEmptyResponse(response)) {
                    @Suppress("UNCHECKED_CAST")
                    return Result.success(Unit as List<MemberChangeLogResponse>?)
                }

                // Decoding is wrapped so that an unreadable body is logged with its raw text and
                // returned as a failure instead of thrown.
                val result = runCatching { response.body<Response<List<MemberChangeLogResponse>?>>() }
                result.onFailure { error ->
                    HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $error" }
                    return Result.failure(HttpClientUtil.toException(error, "响应解析失败"))
                }
                val r = result.getOrThrow()
                // The envelope's code is checked apart from the HTTP status, so HTTP 200 carrying
                // code 401 still means login is needed.
                when (r.code) {
                    HttpStatusCode.OK.value -> {
                        r.msg?.let { ToasterViewModel.showSuccess(it) }
                        // A null data field still counts as success.
                        return Result.success(r.data)
                    }
                    HttpStatusCode.Unauthorized.value,
                    HttpStatusCode.Forbidden.value -> {
                        if (reLogin) {
                            GlobalViewModel.setBusy(busy = true)
                        }
                        return Result.failure(Exception("需要登录"))
                    }
                    // Code 9999 always fails with a retry message, but the warning toast appears
                    // only in the development environment.
                    9999 -> {
                        if (Environment.DevelopmentEnvironment == Environment.current) {
                            ToasterViewModel.showWarning("系统忙，请稍后再试")
                        }
                        return Result.failure(Exception("请稍后再试"))
                    }
                    else -> {
                        // A fallback text is used when the envelope has no message; the same text
                        // is shown and returned.
                        val msg = r.msg ?: "接口调用失败"
                        ToasterViewModel.showWarning(msg)
                        return Result.failure(Exception(msg))
                    }
                }
            }
            HttpStatusCode.Unauthorized.value,
            HttpStatusCode.Forbidden.value -> {
                if (reLogin) {
                    GlobalViewModel.setBusy(busy = true)
                }
                return Result.failure(Exception("需要登录"))
            }
            else -> {
                // For any other status, for example 500, the message includes the status text.
                val msg = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(msg)
                return Result.failure(Exception(msg))
            }
        }
    }
}
