/*
 * Performs one HTTP request and turns the reply into a Result<Token?>, shown as a suspend function
 * object. The request is built from the stored method, timeout and optional JSON body. The HTTP
 * status is checked first, then the body is parsed as a Response envelope whose own code field is
 * checked. Outcomes reach the user through ToasterViewModel, and a refused login on an
 * authRequired call sets GlobalViewModel busy.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.Token
import dzx.chan.client.userinfo.ToasterViewModel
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
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every request parameter so an instance can be invoked like a suspend lambda; invoke never
 * uses the CoroutineScope argument.
 */
class ApiCallLambda4(
    private val client: HttpClient,
    private val url: String,
    private val authRequired: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) : suspend (CoroutineScope) -> Result<Token?> {
    override suspend fun invoke(scope: CoroutineScope): Result<Token?> {
        val resolvedUrl = HttpClientUtil.resolveUrl(url)
        val httpResponse = client.request(resolvedUrl) {
            method = this@ApiCallLambda4.method
            // The timeout applies to this request only, through requestTimeoutMillis.
            timeout { requestTimeoutMillis = timeoutMs }
            // A null body sends no body and no JSON content type.
            this@ApiCallLambda4.body?.let {
                contentType(ContentType.Application.Json)
                when (it) {
                    is OutgoingContent -> setBody(it)
                    else -> setBody(it)
                }
            }
        }

        // Only 200 and 204 go on to parsing; 401 or 403 fails without a toast, and any other
        // status, such as 500, shows a warning with the status text and fails.
        when (httpResponse.status.value) {
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> Unit
            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (authRequired) GlobalViewModel.setBusy(true)
                return Result.failure(Exception("需要登录"))
            }
            else -> {
                val errorMsg = "接口调用失败：${httpResponse.status}"
                ToasterViewModel.showWarning(errorMsg)
                return Result.failure(Exception(errorMsg))
            }
        }

        // Only a Unit result may be produced from an empty body
        if (Token::class == Unit::class && HttpClientUtil.isEmptyResponse(httpResponse)) {
            return Result.success(Unit as Token)
        }

        // runCatching turns a deserialization error into a failed Result, logged with the raw body
        // text.
        val typedResponse = httpResponse.runCatching { call.body<Response<Token?>>() }
        val parseFailure = typedResponse.exceptionOrNull()
        if (parseFailure != null) {
            HttpClientUtil.logger.e {
                "response = ${httpResponse.bodyAsText()} , error = $parseFailure"
            }
            return Result.failure(HttpClientUtil.toException(parseFailure, "响应解析失败"))
        }

        with(typedResponse.getOrThrow()) {
            // The envelope code is checked on its own, so a response with HTTP status 200 can
            // still fail here.
            return when (code) {
                HttpStatusCode.OK.value -> {
                    // A success toast appears only when the server sent msg.
                    msg?.let { ToasterViewModel.showSuccess(it) }
                    Result.success(data)
                }

                HttpStatusCode.Unauthorized.value,
                HttpStatusCode.Forbidden.value -> {
                    if (authRequired) GlobalViewModel.setBusy(true)
                    Result.failure(Exception("需要登录"))
                }

                // Code 9999 shows a warning only in development mode and fails silently elsewhere.
                9999 -> {
                    if (Environment.Mode.DevelopmentEnvironment == Environment.Mode.current) {
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    Result.failure(Exception("请稍后再试"))
                }

                else -> {
                    val msgError = msg ?: "接口调用失败"
                    ToasterViewModel.showWarning(msgError)
                    Result.failure(Exception(msgError))
                }
            }
        }
    }
}
