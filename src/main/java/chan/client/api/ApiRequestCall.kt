/*
 * Sends one HTTP request and turns the reply into a Result holding a list of member plans. The
 * transport status is checked first: 200 and 204 go on, 401 and 403 fail and may set the global
 * busy flag, and any other status shows a warning toast and fails. The body is then decoded as a
 * Response envelope whose own code is checked the same way, so a call can fail even with HTTP 200.
 * Decoding errors are logged with the raw body and wrapped by HttpClientUtil.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.MemberPlanResponse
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
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class ApiRequestCall(
    private val client: HttpClient,
    private val path: String,
    private val logoutOnUnauthorized: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) {

    /**
     * The relative path is resolved to a full URL on every call; the scope argument is not read.
     */
    suspend fun execute(scope: CoroutineScope): Result<List<MemberPlanResponse>?> {
        val url = HttpClientUtil.instance.resolveUrl(path)

        val resp = client.request(url) {
            this.method = this@ApiRequestCall.method
            // The timeout is set on this request alone, from timeoutMs.
            timeout(RequestTimeoutConfigurer(timeoutMs))
            // A null body sends no payload and sets no content type.
            if (this@ApiRequestCall.body != null) {
                when (this@ApiRequestCall.body) {
                    is OutgoingContent -> {
                        // OutgoingContent is passed through as it is, but the JSON content type is
                        // still set.
                        contentType(ContentType.Application.Json)
                        setBody(this@ApiRequestCall.body)
                    }

                    else -> {
                        contentType(ContentType.Application.Json)
                        // Other objects are handed to the client with type info for Any, not their
                        // own static type.
                        setBody(this@ApiRequestCall.body, typeInfo<Any>())
                    }
                }
            }
        }
        when (resp.status) {
            HttpStatusCode.OK, HttpStatusCode.NoContent -> {
                // success
            }

            // With logoutOnUnauthorized false, this failure is returned without any toast.
            HttpStatusCode.Unauthorized, HttpStatusCode.Forbidden -> {
                if (logoutOnUnauthorized) {
                    GlobalViewModel.instance.setBusy(true)
                }

                return Result.failure(Exception("需要登录"))
            }

            else -> {
                val msg = "接口调用失败：${resp.status}"
                ToasterViewModel.showWarning(msg)

                return Result.failure(Exception(msg))
            }
        }

        // Inside onSuccess the decoded envelope shadows resp; in onFailure resp still means the
        // HTTP response.
        return runCatching { resp.body<Response<List<MemberPlanResponse>?>>() }
            .fold(
                onSuccess = { resp ->
                    when (resp.code) {
                        // The server message is shown only when present, and data may be null,
                        // giving success(null).
                        HttpStatusCode.OK.value -> {
                            if (resp.msg != null) {
                                ToasterViewModel.showSuccess(resp.msg)
                            }

                            Result.success(resp.data)
                        }

                        HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                            if (logoutOnUnauthorized) {
                                GlobalViewModel.instance.setBusy(true)
                            }

                            Result.failure(Exception("需要登录"))
                        }

                        // Code 9999 fails without a toast outside the development environment.
                        9999 -> {
                            if (Environment.currentEnvironment == Environment.DevelopmentEnvironment) {
                                ToasterViewModel.showWarning("系统忙，请稍后再试")
                            }

                            Result.failure(Exception("请稍后再试"))
                        }

                        else -> {
                            // Any other code shows the server message, or a generic text if there
                            // is none.
                            val msg = resp.msg ?: "接口调用失败"
                            ToasterViewModel.showWarning(msg)

                            Result.failure(Exception(msg))
                        }
                    }
                },
                onFailure = {
                    HttpClientUtil.instance.logger.e {
                        // Reading the raw body here lets the log show the text that failed to
                        // decode.
                        val body = resp.bodyAsText()

                        "response = $body , error = $it"
                    }

                    Result.failure(HttpClientUtil.instance.toException(it, "响应解析失败"))
                }
            )
    }

}
