/*
 * Sends one authenticated HTTP request and turns its outcome into a Result holding
 * UserConfigMutationResponse. runSuspend builds the request from the constructor fields and
 * executes it. It first sorts the outcome by HTTP status, then parses the Response envelope and
 * sorts again by the envelope's own code. Login failures (401/403) set the global busy flag only
 * when clearSession is true. Other failures show a warning toast.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.UserConfigMutationResponse
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

class UserConfigMutationRequest2(
    private val client: HttpClient,
    private val path: String,
    private val clearSession: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val token: String
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<UserConfigMutationResponse?> {
        val url = HttpClientUtil.instance.resolveUrl(path)
        val httpResponse: HttpResponse = client.prepareRequest(url){
            this.method = this@UserConfigMutationRequest2.method
            timeout { requestTimeoutMillis = timeoutMs }
            // Content type and body are set only for a non-null body, so a request without a
            // payload sends no JSON header.
            if (this@UserConfigMutationRequest2.body != null) {
                contentType(ContentType.Application.Json)
                setBody<Any>(this@UserConfigMutationRequest2.body)
            }
            // The token is sent as a Bearer credential on every request.
            headers.append(HttpHeaders.Authorization, "Bearer " + token)
        }.execute()
        // Only 200 and 204 go on to parsing. For example, a 201 falls to the else branch and fails
        // with a toast.
        if (httpResponse.status.value != 200 && httpResponse.status.value != HttpStatusCode.NoContent.value) {
            when (httpResponse.status.value) {
                401, 403 -> {
                    if (this.clearSession) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    return Result.failure(Exception("需要登录"))
                }
                else -> {
                    val message = "接口调用失败：${httpResponse.status}"
                    ToasterViewModel.showWarning(message)
                    return Result.failure(Exception(message))
                }
            }
        } else if (UserConfigMutationResponse::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(httpResponse)) {
            return Result.success(Unit as UserConfigMutationResponse?)
        } else {
            // Only the parsing is guarded; failures in the handling below propagate
            val body = try {
                httpResponse.call.body<Response<UserConfigMutationResponse?>>()
            } catch (th: Throwable) {
                // The raw body text is logged next to the error so the payload that failed to
                // parse can be seen.
                HttpClientUtil.instance.logger.e {
                    "response = ${httpResponse.bodyAsText()} , error = $th"
                }
                return Result.failure(HttpClientUtil.instance.toException(th, "响应解析失败"))
            }
            // The envelope code is checked apart from the HTTP status, so an HTTP 200 carrying
            // code 401 still counts as a login failure.
            return when(body.code){
                200 -> {
                    // A success toast appears only when msg is present. A null data still counts
                    // as success.
                    body.msg?.let{ ToasterViewModel.showSuccess(it)}
                    Result.success(body.data)
                }
                401, 403 -> {
                    if (this@UserConfigMutationRequest2.clearSession) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }
                9999 -> {
                    // Outside development this failure shows no toast and only returns the error.
                    if (Environment.DevelopmentEnvironment == Environment.current) {
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    Result.failure(Exception("请稍后再试"))
                }
                else -> {
                    // If msg is missing, a generic text is used, and the same text goes to both
                    // the toast and the exception.
                    val message = body.msg ?:"接口调用失败"
                    ToasterViewModel.showWarning(message)
                    Result.failure(Exception(message))
                }
            }
        }
    }
}
