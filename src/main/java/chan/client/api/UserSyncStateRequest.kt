/*
 * Builds and sends one HTTP request for the user sync state through the given Ktor client, and
 * turns the outcome into a Result. runAsync resolves the URL and adds an optional JSON body, a
 * timeout and optional notification query parameters. It executes the call, then branches first on
 * the HTTP status and then on the code field inside the wrapped Response body. Success yields the
 * body's data, which may be null. Every other path returns a failure with a message, and some
 * paths also show a toast or mark the global view model busy.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.UserSyncStateResponse
import dzx.chan.client.userinfo.ToasterViewModel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

/**
 * 用户同步状态请求。
 */
class UserSyncStateRequest(
    private val client: HttpClient,
    private val url: String,
    private val logoutFlag: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMillis: Long,
    private val includeNotifications: Boolean,
    private val clientId: String
) {

    @OptIn(InternalAPI::class)
    suspend fun runAsync(scope: CoroutineScope): Result<UserSyncStateResponse?> {
        // The shared utility resolves the constructor's url into the final address, and this local
        // shadows the constructor property for the rest of the method.
        val url = HttpClientUtil.instance.resolveUrl(url)
        val requestBuilder = HttpRequestBuilder()
        requestBuilder.url(url)
        requestBuilder.method = method
        requestBuilder.timeout(TimeoutConfigurer(timeoutMillis))
        if (body != null) { // enctype=application/json
            requestBuilder.contentType(ContentType.Application.Json)
            // OutgoingContent is already serialized, so bodyType is cleared and the content is
            // sent as is; any other object gets a type hint so content negotiation can serialize
            // it as JSON.
            if (body is OutgoingContent) {
                requestBuilder.setBody(body)
                requestBuilder.bodyType = null
            } else {
                // 提前指定setBody的类型，可以方便Content Negotiation序列化。
                requestBuilder.setBody(body)
                requestBuilder.bodyType = typeInfo<Any>()
            }
        }
        // Both query parameters are added together, and only when includeNotifications is true.
        if (includeNotifications) {
            requestBuilder.parameter("includeNotifications", true)
            requestBuilder.parameter("clientId", clientId)
        }
        val httpStatement = HttpStatement(requestBuilder, client)
        val response = httpStatement.execute()
        when (response.status.value) {
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                @Suppress("UNCHECKED_CAST")
                if (UserSyncStateResponse::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(response)) {
                    // 返回类型为Unit且响应为空时，直接返回Unit
                    return Result.success(Unit as UserSyncStateResponse)
                }
                // Deserialization errors are captured rather than thrown, so a malformed body
                // becomes a failure result in the else branch below.
                val result = runCatching {
                    response.call.body<Response<UserSyncStateResponse?>>()
                }
                val cause = result.exceptionOrNull()
                if (cause == null) {
                    val body = result.getOrThrow()
                    // An HTTP 200 or 204 still carries an application-level code, and only code
                    // 200 is treated as success.
                    when (body.code) {
                        200 -> {
                            // A non-null msg is shown as a success toast before the data is
                            // returned.
                            body.msg?.also { ToasterViewModel.showSuccess(it) }
                            return Result.success(body.data)
                        }

                        // Handled like HTTP 401/403 below: set busy only when logoutFlag is true,
                        // then return the login failure without a toast.
                        401, 403 -> {
                            if (logoutFlag) {
                                GlobalViewModel.instance.setBusy(true)
                            }
                            return Result.failure(Exception("需要登录"))
                        }

                        9999 -> {
                            // The warning toast appears only in the development environment;
                            // elsewhere this code fails without a toast.
                            if (Environment.Type.DevelopmentEnvironment == Environment.Type.current) {
                                ToasterViewModel.showWarning("系统忙，请稍后再试")
                            }
                            return Result.failure(Exception("请稍后再试"))
                        }

                        else -> {
                            // Falls back to a generic text when msg is null, and the same text is
                            // used for both the toast and the exception.
                            val message = body.msg ?: "接口调用失败"
                            ToasterViewModel.showWarning(message)
                            return Result.failure(Exception(message))
                        }
                    }
                } else {
                    // Logs the raw response text alongside the parse error, then converts the
                    // cause into the returned exception.
                    HttpClientUtil.instance.logger.e {
                        "response = ${response.bodyAsText()} , error = $cause"
                    }
                    return Result.failure(HttpClientUtil.instance.toException(cause, "响应解析失败"))
                }
            }

            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (logoutFlag) {
                    GlobalViewModel.instance.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }

            else -> {
                // Any other status, for example 500, produces a warning toast and failure message
                // that include the status.
                val message = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(message)
                return Result.failure(Exception(message))
            }
        }
    }
}
