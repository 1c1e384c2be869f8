/*
 * Sends one HTTP request built from the constructor's fields and turns the reply into a Result in
 * two stages: first the HTTP status, then the code field of a JSON Response envelope. A login
 * failure at either stage sets the global busy flag when forceLogin is true. Other failures show a
 * warning toast and return a failure that carries the same message. A successful reply judged
 * empty counts as success without parsing.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

internal class ApiRequest3(
    private val client: HttpClient,
    private val url: String,
    private val forceLogin: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) {

    suspend fun runSuspend(scope: CoroutineScope): Result<Unit?> {
        val resolvedUrl = HttpClientUtil.resolveUrl(url)
        val requestBuilder = HttpRequestBuilder().apply {
            this.url(resolvedUrl)
            this.method = this@ApiRequest3.method
            this.timeout(TimeoutConfigurer(timeoutMs))
            // A JSON content type and body are set only when a body is given, so a null body sends
            // neither.
            if (this@ApiRequest3.body != null) {
                contentType(ContentType.Application.Json)
                when (this@ApiRequest3.body) {
                    is OutgoingContent -> {
                        this.body = this@ApiRequest3.body
                        this.bodyType = null
                    }
                    else -> {
                        this.body = this@ApiRequest3.body
                        this.bodyType = typeInfo<Any>()
                    }
                }
            }
        }
        val httpResponse = HttpStatement(requestBuilder, client).execute()

        // Only 200 and 204 go on to body handling; for example, a 500 reply shows a toast with the
        // full status and returns that failure.
        when (httpResponse.status.value) {
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                // 成功
            }
            // An auth failure shows no toast; the busy flag is set only when forceLogin is true.
            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (forceLogin) {
                    GlobalViewModel.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }
            else -> {
                val msg = "接口调用失败：${httpResponse.status}"
                ToasterViewModel.showWarning(msg)
                return Result.failure(Exception(msg))
            }
        }

        // This check comes before parsing, so an empty reply returns success instead of a parse
        // failure.
        if (HttpClientUtil.isEmptyResponse(httpResponse)) {
            return Result.success(Unit)
        }

        val jsonResponse: Response<Unit?> = try {
            httpResponse.body<Response<Unit?>>()
        } catch (error: Throwable) {
            // The raw body text is read inside the log block so it can be logged next to the parse
            // error.
            HttpClientUtil.getLogger().e {
                val responseText = httpResponse.bodyAsText()
                "response = $responseText , error = $error"
            }
            return Result.failure(HttpClientUtil.toException(error, "响应解析失败"))
        }

        // The envelope code is checked the same way as the HTTP status: 200 returns data and shows
        // msg as a success toast when present.
        when (jsonResponse.code) {
            200 -> {
                if (jsonResponse.msg != null) {
                    jsonResponse.msg.let { ToasterViewModel.showSuccess(it) }
                }
                return Result.success(jsonResponse.data)
            }
            401, 403 -> {
                if (forceLogin) {
                    GlobalViewModel.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }
            9999 -> {
                // The busy notice is only shown in the release environment
                if (Environment.Type.Release == Environment.Type.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                // Code 9999 fails in every environment.
                return Result.failure(Exception("请稍后再试"))
            }
            else -> {
                // A generic message is used when msg is null.
                val msg = jsonResponse.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(msg)
                return Result.failure(Exception(msg))
            }
        }
    }
}
