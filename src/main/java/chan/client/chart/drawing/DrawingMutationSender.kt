/*
 * Sends one drawing mutation to the server and turns the HTTP status and the response envelope
 * into a Result. runSuspend builds the URL from path and sends the request with the configured
 * method and timeout. The JSON body carries the account and the mutation. It then checks the HTTP
 * status, decodes the body as a Response envelope and branches on the envelope's code. Non-auth
 * failures show a warning toast. Auth failures instead set the global busy flag, but only when
 * requiresLogin is true.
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is read-only, so one instance describes a single fixed request, and runSuspend can
 * be called again to resend it.
 */
class DrawingMutationSender(
    private val client: HttpClient,
    private val path: String,
    private val requiresLogin: Boolean,
    private val method: HttpMethod,
    private val payload: Any?,
    private val timeoutMs: Long,
    private val account: String,
    private val mutation: DrawingMutation
) {

    suspend fun runSuspend(scope: CoroutineScope) : Result<DrawingMutationResponse?> {
        val url = HttpClientUtil.buildUrl(path)
        val httpResponse = client.request {
            url(url)
            this.method = this@DrawingMutationSender.method
            timeout { requestTimeoutMillis = timeoutMs }
            if (payload != null) {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
            contentType(ContentType.Application.Json)
            setBody(DrawingMutationRequest(account, mutation))
        }

        val status = httpResponse.status.value
        // Only 200 and 204 go on to body parsing, so a 500, for example, falls to the else branch
        // and shows a toast with that status.
        if (status != 200 && status != HttpStatusCode.NoContent.value) {
            when (status) {
                // Auth rejection shows no toast and only marks the app busy for endpoints that
                // need login.
                401, 403 -> {
                    if (requiresLogin) {
                        GlobalViewModel.setBusy(true)
                    }
                    return Result.failure(Exception("需要登录"))
                }

                else -> {
                    val message = "接口调用失败：" + httpResponse.status
                    ToasterViewModel.showWarning(message)
                    return Result.failure(Exception(message))
                }
            }
        }

        // A Unit result is accepted without a response body
        if ((DrawingMutationResponse::class.java as Class<*>) == Unit::class.java && HttpClientUtil.isEmptyBody(httpResponse)) {
            @Suppress("CAST_NEVER_SUCCEEDS")
            return Result.success(Unit as DrawingMutationResponse)
        }

        // A decoding failure logs the raw body text and returns the wrapped error rather than
        // throwing.
        val responseResult = runCatching {
            httpResponse.body<Response<DrawingMutationResponse?>>()
        }
        val response = responseResult.getOrElse { error ->
            HttpClientUtil.logger.e { "response = ${httpResponse.bodyAsText()} , error = $error" }
            return Result.failure(HttpClientUtil.wrapError(error, "响应解析失败"))
        }

        // The envelope code is checked separately from the HTTP status, so an HTTP 200 whose code
        // is 401 still fails.
        when (response.code) {
            200 -> {
                response.msg?.let {
                    ToasterViewModel.showSuccess(response.msg)
                }
                // Success can carry null data when the server omits it.
                return Result.success(response.data)
            }

            401, 403 -> {
                if (requiresLogin) {
                    GlobalViewModel.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }

            9999 -> {
                // The busy toast appears only in the develop environment, and elsewhere this
                // failure is silent.
                if (Environment.Type.Develop == Environment.Type.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                return Result.failure(Exception("请稍后再试"))
            }

            else -> {
                // A null msg falls back to a fixed generic text for both the toast and the
                // exception.
                val message = response.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(message)
                return Result.failure(Exception(message))
            }
        }
    }
}
