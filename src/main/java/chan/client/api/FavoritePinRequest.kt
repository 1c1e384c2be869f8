/*
 * Sends one HTTP call for a favorite-pin operation and turns the reply into a Result holding the
 * pin receipt. The request carries the configured method, a per-request timeout, an optional JSON
 * body and an X-Expected-Account header. The reply is checked in two stages: first the HTTP
 * status, where only 200 and 204 pass, then the code field of the envelope parsed from the body.
 * Failures return Result.failure, and most of them also show a warning toast; auth failures can
 * set the global busy flag instead.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

internal class FavoritePinRequest(
    private val client: HttpClient,
    private val path: String,
    private val logoutOnAuthFailure: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val expectedAccount: String,
) {
    suspend fun invokeWithScope(scope: CoroutineScope): Result<FavoriteRepository.FavoritePinReceipt?> {
        val response = client.request {
            url(HttpClientUtil.instance.resolveUrl(path))
            this@request.method = this@FavoritePinRequest.method
            timeout { requestTimeoutMillis = timeoutMs }
            // The JSON content type is set only when there is a body, so calls without a body send
            // no Content-Type.
            if (this@FavoritePinRequest.body != null) {
                contentType(ContentType.Application.Json)
                setBody(this@FavoritePinRequest.body)
            }
            header("X-Expected-Account", expectedAccount)
        }

        val status = response.status.value
        // Any other status stops here; for example, a 500 falls to the else branch and shows a
        // warning with the status text.
        if (status != 200 && status != HttpStatusCode.NoContent.value) {
            return when (status) {
                401, 403 -> {
                    if (logoutOnAuthFailure) {
                        GlobalViewModel.instance.setBusy(busy = true)
                    }
                    Result.failure(Exception("需要登录"))
                }
                else -> {
                    val errorMessage = "接口调用失败：${response.status}"
                    ToasterViewModel.showWarning(errorMessage)
                    Result.failure(Exception(errorMessage))
                }
            }
        }

        // An empty body only counts as success when no payload is expected
        if (FavoritePinReceiptUnit() && HttpClientUtil.instance.isEmptyResponse(response)) {
            return Result.success(Unit as FavoriteRepository.FavoritePinReceipt)
        }

        // If parsing fails, the raw body is logged and a wrapped error is returned without a
        // toast.
        val parsed = runCatching { response.body<Response<FavoriteRepository.FavoritePinReceipt?>>() }
        val apiResponse = parsed.getOrElse { error ->
            HttpClientUtil.instance.logger.e { "response = ${response.bodyAsText()} , error = $error" }
            return Result.failure(HttpClientUtil.instance.wrapError(error, "响应解析失败"))
        }

        // The envelope code is checked apart from the HTTP status, so an HTTP 200 whose code is
        // 401 still fails.
        return when (apiResponse.code) {
            200 -> {
                apiResponse.msg?.let { ToasterViewModel.showSuccess(it) }
                Result.success(apiResponse.data)
            }
            401, 403 -> {
                if (logoutOnAuthFailure) {
                    GlobalViewModel.instance.setBusy(busy = true)
                }
                Result.failure(Exception("需要登录"))
            }
            9999 -> {
                // Code 9999 shows a toast only in the development environment; elsewhere it fails
                // silently.
                if (Environment.DevelopmentEnvironment == Environment.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                Result.failure(Exception("请稍后再试"))
            }
            else -> {
                // When msg is null, a generic failure text is shown and returned.
                val errorMessage = apiResponse.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(errorMessage)
                Result.failure(Exception(errorMessage))
            }
        }
    }

    private fun FavoritePinReceiptUnit(): Boolean =
        FavoriteRepository.FavoritePinReceipt::class == Unit::class
}
