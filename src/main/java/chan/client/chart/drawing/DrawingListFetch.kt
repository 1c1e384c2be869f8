/*
 * Sends one HTTP request for a drawing list and turns the reply into a Result, showing toasts
 * along the way. The path, method, timeout and optional body come from the constructor. When no
 * body is given, a request built from the account and drawing scope is sent instead. The HTTP
 * status is checked first. For a 200 or 204 reply, the code inside the decoded Response envelope
 * then decides the outcome, and only an envelope code of 200 yields success with its data.
 */
package chan.client.chart.drawing

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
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
import kotlinx.coroutines.CoroutineScope

class DrawingListFetch(
    private val httpClient: HttpClient,
    private val path: String,
    private val loginRequired: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val account: String,
    private val drawingScope: String,
) {

    suspend fun runInScope(scope: CoroutineScope): Result<DrawingListResponse?> {
        val url = HttpClientUtil.resolveUrl(path)
        val request = HttpRequestBuilder()
        request.url(url)
        request.method = method
        // The timeout covers the whole request, so a slow server makes execute throw instead of
        // returning a status.
        request.timeout { requestTimeoutMillis = timeoutMs }
        // A caller-supplied body replaces the default account and scope request, and both are sent
        // as JSON.
        if (body != null) {
            request.contentType(ContentType.Application.Json)
            request.setBody(body)
        } else {
            request.contentType(ContentType.Application.Json)
            request.setBody(
                DrawingListRequest(
                    account = account,
                    scope = drawingScope,
                )
            )
        }
        val statement = HttpStatement(request, httpClient)
        val httpResponse = statement.execute()

        // The transport status is checked before the envelope code, and a 401 or 403 at either
        // level is handled the same way.
        when (httpResponse.status.value) {
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                if (!(DrawingListResponse::class == Unit::class && HttpClientUtil.isEmptyResponse(httpResponse))) {
                    // A decoding failure is logged with the raw body text and then returned as a
                    // failed Result instead of being thrown.
                    val response = runCatching { httpResponse.body<Response<DrawingListResponse?>>() }
                        .onFailure {
                            HttpClientUtil.logger.e { "response = ${httpResponse.bodyAsText()} , error = $it" }
                        }
                        .getOrElse {
                            return Result.failure(with(HttpClientUtil) { it.toException("响应解析失败") })
                        }
                    return when (response.code) {
                        200 -> {
                            // The server message, when present, is shown as a success toast, and
                            // null data still counts as success.
                            response.msg?.let {
                                ToasterViewModel.showSuccess(it)
                            }
                            Result.success(response.data)
                        }

                        401, 403 -> {
                            if (loginRequired) {
                                GlobalViewModel.setBusy(true)
                            }
                            Result.failure(Exception("需要登录"))
                        }

                        // Envelope code 9999 always fails, but the warning toast appears only when
                        // the current environment is DEV.
                        9999 -> {
                            if (Environment.DEV == Environment.current) {
                                ToasterViewModel.showWarning("系统忙，请稍后再试")
                            }
                            Result.failure(Exception("请稍后再试"))
                        }

                        else -> {
                            val message = response.msg ?: "接口调用失败"
                            ToasterViewModel.showWarning(message)
                            Result.failure(Exception(message))
                        }
                    }
                }
                // 没有响应内容
                return Result.success(Unit as DrawingListResponse)
            }

            // setBusy is called only when this fetch was built with loginRequired.
            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (loginRequired) {
                    GlobalViewModel.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }

            else -> {
                // Any other status, such as 500, is shown to the user and returned with the status
                // text in the message.
                val message = "接口调用失败：${httpResponse.status}"
                ToasterViewModel.showWarning(message)
                return Result.failure(Exception(message))
            }
        }
    }
}
