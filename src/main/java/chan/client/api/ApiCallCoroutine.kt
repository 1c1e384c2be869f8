/*
 * Sends one HTTP request built from the constructor's settings and turns the reply into a Result
 * holding a MemberWithdrawResponse or null. runRequest resolves the URL, applies the method,
 * timeout and optional JSON body, then branches twice: first on the HTTP status, then on the code
 * inside the decoded Response envelope. Besides returning a Result, some branches show toasts
 * through ToasterViewModel or set the busy flag on GlobalViewModel.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.MemberWithdrawResponse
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
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

class ApiCallCoroutine(
    private val client: HttpClient,
    private val url: String,
    private val logoutOn401: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeout: Long,
) {
    /**
     * Network errors and timeouts from the request call are not caught here and propagate to the
     * caller; only decoding errors and non-success codes become Result.failure.
     */
    suspend fun runRequest(scope: CoroutineScope): Result<MemberWithdrawResponse?> {
        val resolvedUrl = HttpClientUtil.resolveUrl(url)
        val response = client.request(resolvedUrl) {
            this.method = this@ApiCallCoroutine.method
            timeout {
                // The per-request timeout takes the constructor value in milliseconds.
                requestTimeoutMillis = timeout
            }
            // The JSON content type is set only when a body exists, so requests without a body
            // carry no content type.
            this@ApiCallCoroutine.body?.let {
                contentType(ContentType.Application.Json)
                setBody(it)
            }
        }

        // HTTP 200 and 204 both lead to envelope decoding; every status other than 200, 204, 401
        // and 403 falls to the generic failure branch.
        return when (response.status.value) {
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                if (MemberWithdrawResponse::class == Unit::class && HttpClientUtil.isEmptyBody(response)) {
                    return Result.success(Unit as MemberWithdrawResponse)
                }
                // runCatching catches a decode exception, so a body that is not a valid envelope
                // goes to onFailure instead of being thrown.
                val parsed = runCatching { response.body<Response<MemberWithdrawResponse?>>() }
                parsed.fold(
                    onSuccess = { apiResponse ->
                        when (apiResponse.code) {
                            // A message is shown as an info toast even on success, and the data
                            // may be null.
                            200 -> {
                                if (apiResponse.msg != null) {
                                    ToasterViewModel.showInfo(apiResponse.msg)
                                }
                                Result.success(apiResponse.data)
                            }

                            // Envelope codes 401 and 403 get the same handling as HTTP 401 and 403
                            // below.
                            401, 403 -> {
                                if (logoutOn401) {
                                    GlobalViewModel.instance.setBusy(true)
                                }
                                Result.failure(Exception("需要登录"))
                            }

                            // The warning toast appears only in the production stage, but a
                            // failure is returned in every stage.
                            9999 -> {
                                if (Environment.Stage.PRODUCTION == Environment.Stage.current) {
                                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                                }
                                Result.failure(Exception("请稍后再试"))
                            }

                            else -> {
                                // When the envelope has no msg, a fixed fallback text is used for
                                // both the toast and the exception.
                                val message = apiResponse.msg ?: "接口调用失败"
                                ToasterViewModel.showWarning(message)
                                Result.failure(Exception(message))
                            }
                        }
                    },
                    onFailure = { error ->
                        HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $error" }
                        Result.failure(HttpClientUtil.wrapError(error, "响应解析失败"))
                    },
                )
            }

            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (logoutOn401) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            else -> {
                // The message includes the status, so a 500 reply shows that code and its
                // description.
                val message = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(message)
                Result.failure(Exception(message))
            }
        }
    }
}
