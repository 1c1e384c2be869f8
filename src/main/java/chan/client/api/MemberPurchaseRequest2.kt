/*
 * Sends one HTTP request for a member purchase and turns the reply into a Result instead of
 * throwing. runSuspend resolves the URL, sends the request, checks the HTTP status, then decodes a
 * Response envelope and checks that envelope's own code. Failures are shown as warning toasts, or
 * set the global view model busy for 401/403 when logoutOnUnauthorized is on, and are returned as
 * Result.failure.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.MemberPurchaseResponse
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
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * Each instance holds the settings for one call, and runSuspend can be invoked on it more than
 * once.
 */
class MemberPurchaseRequest2(
    private val client: HttpClient,
    private val url: String,
    val logoutOnUnauthorized: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
) {

    suspend fun runSuspend(scope: CoroutineScope): Result<MemberPurchaseResponse?> {
        val resolvedUrl = HttpClientUtil.instance.resolveUrl(url)
        val response = client.request {
            this.url(resolvedUrl)
            this.method = this@MemberPurchaseRequest2.method
            timeout(RequestTimeoutConfigurer(timeoutMs))
            // Only a non-null body gets the JSON content type, so requests without a body are sent
            // with no content type set here.
            if (this@MemberPurchaseRequest2.body != null) {
                contentType(ContentType.Application.Json)
                setBody(this@MemberPurchaseRequest2.body)
            }
        }

        val rawStatus = response.status.value
        // Only 200 and 204 go on to parsing; a 404, for example, falls to the else branch and
        // shows a warning naming the status.
        if (rawStatus != HttpStatusCode.OK.value && rawStatus != HttpStatusCode.NoContent.value) {
            when (rawStatus) {
                401, 403 -> {
                    if (logoutOnUnauthorized) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    return Result.failure(Exception("需要登录"))
                }

                else -> {
                    val errorMessage = "接口调用失败：${response.status}"
                    ToasterViewModel.showWarning(errorMessage)
                    return Result.failure(Exception(errorMessage))
                }
            }
        }

        // An empty body is accepted as success when the expected payload type is Unit
        if (MemberPurchaseResponse::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(response)) {
            @Suppress("UNCHECKED_CAST")
            return Result.success(Unit as MemberPurchaseResponse)
        }

        // Decoding errors are caught here so that a malformed body becomes a failed Result rather
        // than an exception.
        val parsed = runCatching {
            response.body<Response<MemberPurchaseResponse?>>()
        }
        // onFailure is inline, so this return leaves runSuspend; the raw body text is logged
        // before returning.
        parsed.onFailure { error ->
            val logger = HttpClientUtil.instance.getLogger()
            logger.e(tag = logger.tag) {
                "response = ${response.bodyAsText()} , error = $error"
            }
            return Result.failure(HttpClientUtil.instance.toException(error, "响应解析失败"))
        }

        val body = parsed.getOrThrow()
        // This code is separate from the HTTP status, so an HTTP 200 whose envelope code is 403
        // still fails.
        return when (body.code) {
            200 -> {
                body.msg?.let { ToasterViewModel.showSuccess(it) }
                // data may be null, and that still counts as success.
                Result.success(body.data)
            }

            9999 -> {
                // The warning appears only in production, but the failure is returned in every
                // environment.
                if (Environment.Type.PRODUCTION == Environment.Type.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                Result.failure(Exception("请稍后再试"))
            }

            401, 403 -> {
                if (logoutOnUnauthorized) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            else -> {
                // If the server sends no msg, a fixed message is used for both the toast and the
                // exception.
                val serverErrorMessage = body.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(serverErrorMessage)
                Result.failure(Exception(serverErrorMessage))
            }
        }
    }
}
