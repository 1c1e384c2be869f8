/*
 * Sends one HTTP request for a virtual payment capability and turns the reply into a Kotlin
 * Result. The HTTP status is checked first. On 200 or 204 the body is decoded into a Response
 * envelope, and the envelope's own code then picks success, a login failure, a busy failure or a
 * warning. Toasts are shown through ToasterViewModel, and GlobalViewModel.setBusy(true) is called
 * on 401 or 403 when clearSession is set.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.VirtualPaymentCapability
import dzx.chan.client.userinfo.ToasterViewModel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * Each instance describes a single call; timeoutMs caps the whole request, and path is turned into
 * a full URL only when runSuspend runs.
 */
class VirtualPaymentCapabilityRequest(
    private val client: HttpClient,
    private val path: String,
    private val clearSession: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) {
    suspend fun runSuspend(scope: kotlinx.coroutines.CoroutineScope): Result<VirtualPaymentCapability?> {
        val url = HttpClientUtil.instance.resolveUrl(path)
        val statement = client.prepareRequest {
            url(url)
            this.method = this@VirtualPaymentCapabilityRequest.method
            timeout {
                requestTimeoutMillis = timeoutMs
            }
            // With a null body, neither a JSON content type nor a body is set.
            this@VirtualPaymentCapabilityRequest.body?.let {
                this.contentType(ContentType.Application.Json)
                this.setBody(it)
            }
        }
        val response = statement.execute()
        val httpCode = response.status.value

        return when (httpCode) {
            // Both 200 and 204 go through envelope decoding, so a 204 yields success only if its
            // body decodes into a Response.
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                val apiResponseResult = runCatching {
                    response.body<dzx.chan.client.api.data.Response<VirtualPaymentCapability?>>()
                }
                if (apiResponseResult.isFailure) {
                    // isFailure guarantees a non-null exception here.
                    val error = apiResponseResult.exceptionOrNull()!!
                    HttpClientUtil.instance.logger.e {
                        "response = ${response.bodyAsText()} , error = $error"
                    }
                    // This return leaves runSuspend at once, skipping the envelope-code handling
                    // below.
                    return Result.failure(
                        HttpClientUtil.instance.toException(error, "响应解析失败")
                    )
                }
                val apiResponse = apiResponseResult.getOrThrow()
                // The envelope code is separate from the HTTP status, so a 200 response can still
                // end as a failure.
                when (apiResponse.code) {
                    200 -> {
                        // On success a non-null msg is shown as a success toast, and the data is
                        // returned even when it is null.
                        apiResponse.msg?.let {
                            ToasterViewModel.showSuccess(it)
                        }
                        Result.success(apiResponse.data)
                    }
                    // Handled the same way as an HTTP 401 or 403 status below.
                    401, 403 -> {
                        if (clearSession) {
                            GlobalViewModel.instance.setBusy(true)
                        }
                        Result.failure(Exception("需要登录"))
                    }
                    // The warning toast appears only in the development environment, but the
                    // result is a failure in every environment.
                    9999 -> {
                        if (Environment.DevelopmentEnvironment == Environment.current) {
                            ToasterViewModel.showWarning("系统忙，请稍后再试")
                        }
                        Result.failure(Exception("请稍后再试"))
                    }
                    else -> {
                        // The fallback text is used only when the server sends no msg.
                        val msg: String = apiResponse.msg ?: "接口调用失败"
                        ToasterViewModel.showWarning(msg)
                        Result.failure(Exception(msg))
                    }
                }
            }
            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (clearSession) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }
            else -> {
                val msg = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(msg)
                Result.failure(Exception(msg))
            }
        }
    }
}
