/*
 * Sends one HTTP request built from the constructor's URL, method, optional JSON body and timeout,
 * then maps the outcome to a Result. The HTTP status is checked first: 200 or 204 leads to parsing
 * a Response envelope, whose own code is checked again. A 401 or 403 at either level fails, and
 * calls GlobalViewModel.setBusy(true) when promptLogin is set. Other outcomes show a toast where
 * noted and return a failure carrying the same message.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * Sends a JSON API request and unwraps the response envelope into a [Result].
 */
internal class ExecuteRequest(
    private val client: HttpClient,
    private val url: String,
    private val promptLogin: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
) {
    /**
     * Non-2xx statuses and body parse errors become Result.failure, but exceptions thrown by
     * client.request itself are not caught here.
     */
    suspend fun invokeScoped(scope: CoroutineScope): Result<Unit?> {
        val response = client.request(HttpClientUtil.instance.resolveUrl(url)) {
            method = this@ExecuteRequest.method
            timeout(TimeoutConfigurer(timeoutMs))
            // The JSON content type is set only when a body exists, so bodiless requests get no
            // Content-Type from this code.
            if (this@ExecuteRequest.body != null) {
                contentType(ContentType.Application.Json)
                when (this@ExecuteRequest.body) {
                    is OutgoingContent -> setBody(this@ExecuteRequest.body)
                    else -> setBody(this@ExecuteRequest.body)
                }
            }
        }
        return when (response.status.value) {
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                // When isEmptyResponse reports no body, for example on a 204, parsing is skipped
                // and success(Unit) is returned.
                if (Unit::class != Unit::class || !HttpClientUtil.instance.isEmptyResponse(response)) {
                    // runCatching keeps a malformed body from escaping as an exception, so it can
                    // be logged and wrapped below.
                    val parsed = runCatching { response.body<Response<Unit?>>() }
                    val error = parsed.exceptionOrNull()
                    if (error == null) {
                        val envelope = parsed.getOrThrow()
                        // The envelope code is separate from the HTTP status, so a 200 response
                        // can still fail; for example, an envelope code of 403 takes the login
                        // branch.
                        when (envelope.code) {
                            HttpStatusCode.OK.value -> {
                                // A non-null msg is shown as a success toast, and data may be
                                // null.
                                envelope.msg?.let { ToasterViewModel.showSuccess(it) }
                                Result.success(envelope.data)
                            }

                            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                                if (promptLogin) {
                                    GlobalViewModel.instance.setBusy(true)
                                }
                                Result.failure(Exception("需要登录"))
                            }

                            // Code 9999 fails silently unless currentEnvironment is
                            // DevelopmentEnvironment, where a warning toast is shown.
                            9999 -> {
                                if (Environment.DevelopmentEnvironment == Environment.currentEnvironment) {
                                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                                }

                                Result.failure(Exception("请稍后再试"))
                            }

                            else -> {
                                // A null msg falls back to a fixed text, used for both the toast
                                // and the exception.
                                val errorMessage = envelope.msg ?: "接口调用失败"
                                ToasterViewModel.showWarning(errorMessage)
                                Result.failure(Exception(errorMessage))
                            }
                        }
                    } else {
                        // The raw body text is logged together with the parse error before
                        // wrapping.
                        HttpClientUtil.instance.logger.e { "response = ${response.bodyAsText()} , error = $error" }
                        Result.failure(HttpClientUtil.instance.wrapError(error, "响应解析失败"))
                    }
                } else {
                    Result.success(Unit)
                }
            }

            // Same handling as the envelope-level 401/403 case, applied to the HTTP status.
            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (promptLogin) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            else -> {
                // The message embeds the HTTP status, such as a 500 response.
                val errorMessage = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(errorMessage)
                Result.failure(Exception(errorMessage))
            }
        }
    }
}
