/*
 * Sends one HTTP call for a member points log and turns the reply into a Result that holds a list
 * which may be null. The request is built from the constructor values and sent once. The reply is
 * then sorted first by HTTP status and, for 200 or 204, by the code inside the decoded Response
 * envelope. Most failure paths also raise a warning toast through ToasterViewModel. On 401 or 403
 * the global busy flag is set only when clearSessionOnUnauthorized is true.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.MemberPointsLogResponse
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
import io.ktor.http.content.OutgoingContent
import kotlinx.coroutines.CoroutineScope

class MemberPointsLogRequest(
    private val client: HttpClient,
    private val url: String,
    private val clearSessionOnUnauthorized: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
) {

    /**
     * Returns success with the envelope data, which may be null, or a failure whose exception
     * carries a user-facing message.
     */
    suspend fun execute(scope: CoroutineScope): Result<List<MemberPointsLogResponse>?> {
        val httpClientUtil = HttpClientUtil.instance
        // The stored url goes through HttpClientUtil.resolveUrl before it is set on the builder.
        val urlStr = httpClientUtil.resolveUrl(url)
        val request = HttpRequestBuilder().apply {
            url(urlStr)
            this.method = this@MemberPointsLogRequest.method
            timeout(TimeoutConfigurer(timeoutMs))

            // The builder has its own `body`, so the request payload is read from the outer instance.
            val requestBody = this@MemberPointsLogRequest.body
            // With a null body, neither a payload nor a JSON content type is set on the request.
            if (requestBody != null) {
                contentType(ContentType.Application.Json)

                if (requestBody is OutgoingContent) {
                    setBody(requestBody)
                } else {
                    setBody(requestBody)
                }
            }
        }
        // The statement is executed once with no retry, and errors thrown while sending are not
        // caught in this method.
        val createdResponse = HttpStatement(request, client).execute()

        return when (createdResponse.status.value) {
            // A 204 status takes the same path as 200.
            200, HttpStatusCode.NoContent.value -> {
                if (List::class == Unit::class && httpClientUtil.isEmptyResponse(createdResponse)) {
                    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                    Result.success(Unit as List<MemberPointsLogResponse>)
                } else {
                    // runCatching sends a decode error to onFailure, which logs the raw body text
                    // and wraps the error through toException.
                    runCatching {
                        createdResponse.body<Response<List<MemberPointsLogResponse>?>>()
                    }.fold(
                        onSuccess = { response ->
                            when (response.code) {
                                // An envelope code of 200 succeeds even when data is null, and any
                                // msg is shown as a success toast.
                                200 -> {
                                    response.msg?.let { ToasterViewModel.showSuccess(response.msg) }
                                    Result.success(response.data)
                                }

                                // The envelope can report 401 or 403 while the HTTP status is 200,
                                // and this case is handled like the HTTP-level one below.
                                401, 403 -> {
                                    if (clearSessionOnUnauthorized) {
                                        GlobalViewModel.instance.setBusy(true)
                                    }
                                    Result.failure(Exception("需要登录"))
                                }

                                9999 -> {
                                    // The warning toast appears only in development mode, but the
                                    // failure is returned in every mode.
                                    if (Environment.Mode.DEVELOPMENT == Environment.Mode.current) {
                                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                                    }
                                    Result.failure(Exception("请稍后再试"))
                                }

                                else -> {
                                    // Any other envelope code, for example 500, shows the server
                                    // msg, or a fixed fallback when msg is null, and returns that
                                    // text as the error.
                                    val msg = response.msg ?: "接口调用失败"
                                    ToasterViewModel.showWarning(msg)
                                    Result.failure(Exception(msg))
                                }
                            }
                        },
                        onFailure = { error ->
                            HttpClientUtil.instance.logger.e { "response = ${createdResponse.bodyAsText()} , error = $error" }
                            Result.failure(HttpClientUtil.instance.toException(error, "响应解析失败"))
                        }
                    )
                }
            }

            401, 403 -> {
                if (clearSessionOnUnauthorized) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            else -> {
                // The message appends the status to a fixed prefix, so a 404 adds its code and
                // description.
                val msg = "接口调用失败：${createdResponse.status}"
                ToasterViewModel.showWarning(msg)
                Result.failure(Exception(msg))
            }
        }
    }

}
