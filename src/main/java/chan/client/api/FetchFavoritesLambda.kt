/*
 * Sends one HTTP request and turns the reply into a Result holding the favorites list. The request
 * is built from the resolved URL, the method, a per-request timeout and an optional JSON body. The
 * HTTP status is checked first, and only 200 or 204 goes on to parse the body as a Response
 * envelope, whose own code then picks success or failure. Failures also show a warning toast, or
 * call setBusy(true) on auth errors when showLoginOnAuthFail is set.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.FavoriteListResponse
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

class FetchFavoritesLambda(
    private val client: HttpClient,
    private val url: String,
    private val showLoginOnAuthFail: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMillis: Long,
) {
    suspend fun runSuspend(): Result<FavoriteListResponse?> {
        val fullUrl = HttpClientUtil.instance.resolveUrl(url)
        val request = HttpRequestBuilder().apply {
            url(fullUrl)
            this.method = this@FetchFavoritesLambda.method
            timeout {
                requestTimeoutMillis = timeoutMillis
            }
            // The JSON content type is set only with a body, so a bodiless request carries no such
            // header.
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
        val statement = HttpStatement(request, client)
        val httpResponse = statement.execute()
        val status = httpResponse.status.value
        when {
            status == HttpStatusCode.OK.value || status == HttpStatusCode.NoContent.value -> Unit
            // 401 and 403 are handled at the HTTP level here and again as envelope codes below, in
            // the same way.
            status == HttpStatusCode.Unauthorized.value ||
                status == HttpStatusCode.Forbidden.value -> {
                if (showLoginOnAuthFail) {
                    GlobalViewModel.instance.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }
            else -> {
                // Any other status, such as 500, is shown to the user and returned as a failure
                // without reading the body.
                val message = "接口调用失败：${httpResponse.status}"
                ToasterViewModel.showWarning(message)
                return Result.failure(Exception(message))
            }
        }
        if (FavoriteListResponse::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(httpResponse)) {
            return Result.success(Unit as FavoriteListResponse?)
        }
        // runCatching turns a parse error into a logged failure holding the raw body text, instead
        // of throwing out of runSuspend.
        val parseResult = runCatching { httpResponse.body<Response<FavoriteListResponse?>>() }
        parseResult.onFailure { error ->
            HttpClientUtil.instance.logger.e { "response = ${httpResponse.bodyAsText()} , error = $error" }
            return Result.failure(HttpClientUtil.instance.toException(error, "响应解析失败"))
        }
        // This cannot throw, because a failed parse has already returned above.
        val response = parseResult.getOrThrow()
        return when (response.code) {
            200 -> {
                response.msg?.let { ToasterViewModel.showSuccess(it) }
                // A 200 envelope with null data still counts as success, giving
                // Result.success(null).
                Result.success(response.data)
            }
            401, 403 -> {
                if (showLoginOnAuthFail) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }
            9999 -> {
                // The toast appears only in the development environment, but the failure is
                // returned in every environment.
                if (Environment.DevelopmentEnvironment == Environment.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                Result.failure(Exception("请稍后再试"))
            }
            else -> {
                val message = response.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(message)
                Result.failure(Exception(message))
            }
        }
    }
}
