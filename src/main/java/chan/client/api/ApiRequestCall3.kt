/*
 * Sends one HTTP request through the given client and turns the reply into a Result holding the
 * CaptchaResponse payload. The request gets a resolved URL, the method, a timeout and, when a body
 * is given, JSON content. The reply is sorted first by HTTP status. A 200 or 204 reply is decoded
 * as a Response envelope, and the envelope's own code then decides success or failure. Failures
 * are returned, not thrown, except errors raised by execute itself.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.CaptchaResponse
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.KClass

object ApiRequestCall3 {
    suspend fun CoroutineScope.runSuspend(
        client: HttpClient,
        path: String,
        handleUnauthorized: Boolean,
        requestMethod: HttpMethod,
        requestBody: Any?,
        timeoutMillis: Long,
    ): Result<CaptchaResponse?> {
        val resolvedUrl = HttpClientUtil.resolveUrl(path)
        val builder = HttpRequestBuilder().apply {
            url(resolvedUrl)
            method = requestMethod
            timeout(TimeoutConfigurer(timeoutMillis))
            // A null body leaves both content type and body unset, so the request carries no
            // payload.
            if (requestBody != null) {
                contentType(ContentType.Application.Json)
                val bodyObj = requestBody
                // OutgoingContent is already encoded, so bodyType is cleared; any other object is
                // passed to the client's serialization typed as Any.
                if (bodyObj is OutgoingContent) {
                    body = bodyObj
                    bodyType = null
                } else {
                    body = bodyObj
                    bodyType = typeInfo<Any>()
                }
            }
        }
        val statement = HttpStatement(builder, client)
        val rawResp = statement.execute()
        val resp = rawResp
        val status = resp.status.value
        return if (status == HttpStatusCode.OK.value || status == HttpStatusCode.NoContent.value) {
            if ((CaptchaResponse::class as KClass<*>) == Unit::class && HttpClientUtil.isEmptyResponse(resp)) {
                Result.success(Unit as CaptchaResponse?)
            } else {
                // Decode errors are caught here so that onFailure can log the raw body text before
                // wrapping the error.
                val wrapped: Result<Response<CaptchaResponse?>> = runCatching {
                    resp.call.bodyNullable(typeInfo<Response<CaptchaResponse?>>()) as Response<CaptchaResponse?>
                }
                wrapped.fold(
                    onSuccess = { response ->
                        when (response.code) {
                            // The envelope code is separate from the HTTP status, so an HTTP 200
                            // reply can still fail here. A success toast appears only when msg is
                            // non-null, and the returned data may be null.
                            200 -> {
                                response.msg?.let { ToasterViewModel.showSuccess(it) }
                                Result.success(response.data)
                            }
                            // Auth failures show no toast; the busy flag is set only when the
                            // caller asked for unauthorized handling.
                            401, 403 -> {
                                if (handleUnauthorized) {
                                    GlobalViewModel.instance.setBusy(true)
                                }
                                Result.failure(Exception("需要登录"))
                            }
                            // For code 9999 the warning toast is shown only in the production
                            // environment, but the failure is returned in every environment.
                            9999 -> {
                                if (Environment.production == Environment.current) {
                                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                                }
                                Result.failure(Exception("请稍后再试"))
                            }
                            else -> {
                                // For example, a reply with code 500 and a null msg shows and
                                // returns the generic fallback text.
                                val errorMsg = response.msg ?: "接口调用失败"
                                ToasterViewModel.showWarning(errorMsg)
                                Result.failure(Exception(errorMsg))
                            }
                        }
                    },
                    onFailure = { error ->
                        HttpClientUtil.currentLogger.e { "response = ${resp.bodyAsText()} , error = $error" }
                        Result.failure(HttpClientUtil.toException(error, "响应解析失败"))
                    },
                )
            }
        } else {
            // Statuses other than 200 and 204 never decode the body; 401 and 403 follow the same
            // rule as the envelope's auth codes.
            when (status) {
                HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                    if (handleUnauthorized) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }
                else -> {
                    // The status is printed with its description, for example 500 Internal Server
                    // Error.
                    val errorMsg = "接口调用失败：${resp.status}"
                    ToasterViewModel.showWarning(errorMsg)
                    Result.failure(Exception(errorMsg))
                }
            }
        }
    }
}
