/*
 * Sends one HTTP request built from the constructor arguments and turns the reply into a Result
 * holding a UserInfoResponse. Replies are checked in two layers: the HTTP status comes first, and
 * only a 200 or 204 reply is decoded as a Response envelope whose own code is checked second.
 * Failures in either layer may show a warning toast or mark the global view model busy, and they
 * return a failed Result instead of throwing.
 */
package chan.client.api

import co.touchlab.kermit.BaseLogger
import co.touchlab.kermit.Severity
import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.UserInfoResponse
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import kotlin.reflect.typeOf

class UserInfoRequest(
    private val httpClient: HttpClient,
    private val url: String,
    private val needLogin: Boolean,
    private val method: io.ktor.http.HttpMethod,
    private val body: Any?,
    private val timeoutMillis: Long
) {
    /**
     * execute() is not wrapped in runCatching, so exceptions raised while sending the request
     * reach the caller instead of becoming a failed Result.
     */
    suspend fun runSuspend(): Result<UserInfoResponse?> {
        val resolvedUrl = HttpClientUtil.instance.resolveUrl(url)
        val requestBuilder = io.ktor.client.request.HttpRequestBuilder()
        requestBuilder.url(resolvedUrl)
        requestBuilder.method = method
        requestBuilder.timeout(RequestTimeoutSetter(timeoutMillis))
        // A null body sends no payload and no content type, while any non-null body is marked as
        // JSON.
        if (body != null) {
            requestBuilder.contentType(io.ktor.http.ContentType.Application.Json)
            // OutgoingContent is sent as it is, while any other object goes to the client's
            // serializer with type info for Any.
            if (body is io.ktor.http.content.OutgoingContent) {
                requestBuilder.setBody(body)
                requestBuilder.bodyType = null
            } else {
                val bodyKType = typeOf<Any>()
                requestBuilder.setBody(body)
                requestBuilder.bodyType = io.ktor.util.reflect.TypeInfo(
                    Any::class,
                    kotlinType = bodyKType
                )
            }
        }
        val httpStatement = io.ktor.client.statement.HttpStatement(requestBuilder, httpClient)
        val httpResponse = httpStatement.execute()
        // Only 200 and 204 reach parsing. Any other status, such as 201 or 500, takes the else
        // branch and fails with a toast naming that status.
        when (httpResponse.status.value) {
            200, io.ktor.http.HttpStatusCode.NoContent.value -> {
            }

            // When needLogin is set, an authorization failure marks the global view model busy
            // before the login-required failure is returned.
            401, 403 -> {
                if (needLogin) {
                    GlobalViewModel.instance.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }

            else -> {
                val msg = "接口调用失败：${httpResponse.status}"
                ToasterViewModel.showWarning(msg)
                return Result.failure(Exception(msg))
            }
        }
        // A Unit result with an empty body is returned without parsing
        if (UserInfoResponse::class == Unit::class) {
            if (HttpClientUtil.instance.isEmptyResponse(httpResponse)) {
                @Suppress("UNCHECKED_CAST")
                return Result.success(Unit as UserInfoResponse)
            }
        }
        // runCatching keeps decode failures, such as a body that does not match the Response
        // shape, inside the else branch below.
        val responsePayloadResult = kotlin.runCatching {
            httpResponse.call.body<Response<UserInfoResponse?>>()
        }
        val responsePayloadError = responsePayloadResult.exceptionOrNull()
        if (responsePayloadError == null) {
            val responsePayload = responsePayloadResult.getOrThrow()
            // The envelope code is independent of the HTTP status, so a 200 reply can still carry
            // 401, 9999 or another failure code.
            when (responsePayload.code) {
                200 -> {
                    // An envelope message on success becomes a success toast. A null data value
                    // still counts as success.
                    responsePayload.msg?.let { msg ->
                        ToasterViewModel.showSuccess(msg)
                    }
                    return Result.success(responsePayload.data)
                }

                401, 403 -> {
                    if (needLogin) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    return Result.failure(Exception("需要登录"))
                }

                // Code 9999 fails without a toast, except in the development environment, where a
                // busy warning is shown.
                9999 -> {
                    if (Environment.DevelopmentEnvironment == Environment.current) {
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    return Result.failure(Exception("请稍后再试"))
                }

                else -> {
                    // A generic failure text is used when the envelope carries no message.
                    val msg = responsePayload.msg ?: "接口调用失败"
                    ToasterViewModel.showWarning(msg)
                    return Result.failure(Exception(msg))
                }
            }
        } else {
            // Log the raw body only when error logging is enabled
            val loggerLocal = HttpClientUtil.instance.logger
            val loggerTag = loggerLocal.tag
            val baseLoggerLocal = loggerLocal as BaseLogger
            // The raw body is read and logged with the decode error only when Error-level logs
            // would be emitted.
            if (baseLoggerLocal.config.minSeverity <= Severity.Error) {
                val bodyText = httpResponse.bodyAsText()
                baseLoggerLocal.processLog(
                    Severity.Error,
                    loggerTag,
                    null,
                    "response = $bodyText , error = $responsePayloadError"
                )
            }
            // HttpClientUtil.toException converts the decode exception, attaching a parse-failure
            // message.
            return Result.failure(
                HttpClientUtil.instance.toException(
                    responsePayloadError,
                    "响应解析失败"
                )
            )
        }
    }
}
