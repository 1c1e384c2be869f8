/*
 * Sends one authenticated HTTP request with Ktor and turns the reply into a Result, showing toasts
 * along the way. The request is built from the constructor fields. The reply is then judged twice:
 * first by its HTTP status, then, for 200 or 204 with a non-empty body, by the code inside the
 * decoded Response envelope. When flag is set, 401 and 403 at either level also set the global
 * busy state.
 */
package app.chan.client.monitor

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo

class RequestSender(
    private val httpClient: HttpClient,
    private val url: String,
    private val flag: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val token: String?
) {

    suspend fun runSuspend(): Result<Unit?> {
        val clientUtil = HttpClientUtil.instance
        // The stored url is passed through HttpClientUtil before use, so callers may hand over a
        // value that the utility still has to resolve.
        val resolved = clientUtil.resolveUrl(url)
        return httpClient.request {
            url(resolved)
            this.method = this@RequestSender.method
            timeout(TimeoutConfigurer(timeoutMs)::configure)
            // A JSON content type is set only when there is a body, so body-less requests carry no
            // Content-Type header.
            this@RequestSender.body?.let { b ->
                contentType(ContentType.Application.Json)
                if (b is OutgoingContent) {
                    this.body = b
                    // OutgoingContent is already encoded, so its type info is cleared and it is
                    // sent as-is; any other object is left to the client's serialization.
                    bodyType = null
                } else {
                    this.body = b
                    bodyType = typeInfo<Any>()
                }
            }
            // A null token still sends the header, as "Bearer " with nothing after it.
            headers.append(io.ktor.http.HttpHeaders.Authorization, "Bearer ${token ?: ""}")
        }.run {
            when (status.value) {
                HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                    // An empty 200 or 204 reply counts as success without any decoding.
                    if (clientUtil.isEmptyResponse(this)) {
                        return Result.success(Unit)
                    }
                    // Once the body is decoded, the envelope's own code decides the outcome, even
                    // though the HTTP status was already OK.
                    runCatching { call.body<Response<Unit?>>() }.onSuccess { response ->
                        when (response.code) {
                            HttpStatusCode.OK.value -> {
                                response.msg?.let { ToasterViewModel.showSuccess(it) }
                                // A message from the server is shown as a success toast before the
                                // data is returned.
                                return Result.success(response.data)
                            }

                            HttpStatusCode.Unauthorized.value,
                            HttpStatusCode.Forbidden.value -> {
                                if (flag)
                                    GlobalViewModel.instance.setBusy(true)
                                return Result.failure(Exception("需要登录"))
                            }

                            9999 -> {
                                // The warning toast appears only in the DEFAULT environment, but
                                // the failure is returned in every environment.
                                if (Environment.Type.DEFAULT == Environment.Type.current)
                                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                                return Result.failure(Exception("请稍后再试"))
                            }

                            else -> {
                                (response as Response<*>).msg.let { content ->
                                    val message = content ?: "接口调用失败"

                                    ToasterViewModel.showWarning(message)
                                    return Result.failure(Exception(message))
                                }

                            }
                        }
                    }.onFailure { error ->
                        HttpClientUtil.instance.logger.e { "response = ${bodyAsText()} , error = $error" }
                        return Result.failure(
                            HttpClientUtil.instance.toException(
                                error,
                                "响应解析失败"
                            )
                        )
                    }
                    // Both callbacks return from runSuspend on every path, so this throw is there
                    // only so the branch type-checks.
                    throw IllegalStateException()
                }

                HttpStatusCode.Unauthorized.value,
                HttpStatusCode.Forbidden.value -> {
                    if (flag)
                        GlobalViewModel.instance.setBusy(true)
                    return Result.failure(Exception("需要登录"))
                }

                else -> {
                    // The status object's text is put into the message, e.g. for a 500 reply.
                    val message = "接口调用失败：$status"
                    ToasterViewModel.showWarning(message)
                    return Result.failure(Exception(message))
                }
            }
        }
    }
}
