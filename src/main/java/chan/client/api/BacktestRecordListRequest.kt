/*
 * Sends one HTTP request for backtest records and turns the reply into a Result. The call gets its
 * own timeout and an optional JSON body, and the reply is judged first by HTTP status and then by
 * the code inside the parsed Response envelope. Success yields the envelope's data, which may be
 * null. Every failure path returns Result.failure, and several also show a toast or mark the
 * global view model busy.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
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
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope

internal class BacktestRecordListRequest(
    private val client: HttpClient,
    private val path: String,
    private val needsAuth: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) {

    /**
     * Status and parse problems become Result.failure, but exceptions thrown by the request call
     * itself are not caught here and reach the caller.
     */
    suspend fun invokeTyped(scope: CoroutineScope): Result<BacktestRepository.BacktestRecordListResponse?> {
        val url = HttpClientUtil.instance.resolveUrl(path)

        val response = client.request {
            url(url)
            this.method = this@BacktestRecordListRequest.method
            timeout {
                requestTimeoutMillis = timeoutMs
            }
            // With no body, neither a content type nor a payload is set on the request.
            this@BacktestRecordListRequest.body?.let {
                contentType(ContentType.Application.Json)
                if (it is OutgoingContent) {
                    setBody(it)
                } else {
                    // Values that are not OutgoingContent are sent with a declared body type of
                    // Any, so the content converter handles the concrete object.
                    setBody(it)
                    this.bodyType = TypeInfo(Any::class, typeOf<Any>())
                }
            }
        }

        val statusCode = response.status.value
        return when (statusCode) {
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                if (BacktestRepository.BacktestRecordListResponse::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(response)) {
                    Result.success(Unit as BacktestRepository.BacktestRecordListResponse)
                } else {
                    // HTTP 200 or 204 only shows that the call got through. The body is parsed as
                    // a Response envelope whose own code decides the outcome, and a parse error
                    // goes to onFailure.
                    runCatching<Response<BacktestRepository.BacktestRecordListResponse?>> {
                        response.body()
                    }.fold(onSuccess = { apiResponse ->
                        when (apiResponse.code) {
                            // For envelope code 200, any server message is shown as a success
                            // toast, and data is returned even when it is null.
                            200 -> {
                                apiResponse.msg
                                    ?.let { ToasterViewModel.showSuccess(it) }
                                Result.success(apiResponse.data)
                            }

                            // Both branches fail with the same message; needsAuth only adds
                            // marking the global view model busy.
                            401, 403 -> if(needsAuth) {
                                GlobalViewModel.instance.setBusy(true)
                                Result.failure(Exception("需要登录"))
                            } else {
                                Result.failure(Exception("需要登录"))
                            }

                            // Code 9999 always fails, but the warning toast appears only in the
                            // development environment.
                            9999 -> {
                                if (Environment.DevelopmentEnvironment == Environment.current) {
                                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                                }
                                Result.failure(Exception("请稍后再试"))
                            }

                            else -> {
                                // Any other envelope code shows the server message, or a fixed
                                // fallback when msg is null, and fails with that same text.
                                val msg = apiResponse.msg ?: "接口调用失败"
                                ToasterViewModel.showWarning(msg)
                                Result.failure(Exception(msg))
                            }
                        }
                    }, onFailure = { e ->
                        HttpClientUtil.instance.getLogger()
                            .e { "response = ${response.bodyAsText()} , error = $e" }
                        Result.failure(
                            HttpClientUtil.instance.toException(
                                e,
                                "响应解析失败"
                            )
                        )
                    })
                }
            }

            // HTTP-level 401 and 403 are handled the same way as the envelope codes above.
            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if(needsAuth) {
                    GlobalViewModel.instance.setBusy(true)
                    Result.failure(Exception("需要登录"))
                } else {
                    Result.failure(Exception("需要登录"))
                }
            }

            else -> {
                // Other statuses, such as 500, put the full status into both the toast and the
                // exception message.
                val msg = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(msg)
                Result.failure(Exception(msg))
            }
        }
    }
}
