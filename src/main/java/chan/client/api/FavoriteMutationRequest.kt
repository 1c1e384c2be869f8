/*
 * Sends one favorite mutation as an HTTP call and turns the reply into a Result that other code
 * can await. The URL is resolved from the path, and the request carries a timeout, an optional
 * JSON body and an expected-account header. The HTTP status is checked first. Only 200 and 204
 * replies are decoded into a code/msg/data envelope, whose own code picks the outcome. Toasts and
 * the global busy flag are the shared state this touches.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.FavoriteMutationResponse
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

class FavoriteMutationRequest(
    private val client: HttpClient,
    private val path: String,
    private val requireLogin: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val expectedAccount: String
) : suspend (CoroutineScope) -> Result<FavoriteMutationResponse?> {

    override suspend fun invoke(scope: CoroutineScope): Result<FavoriteMutationResponse?> {
        val url = HttpClientUtil.resolveUrl(path)
        val response = client.prepareRequest(url) {
            method = this@FavoriteMutationRequest.method
            // TimeoutSetter sets only the request timeout, not the connect or socket timeouts.
            timeout(TimeoutSetter(timeoutMs))
            // The builder has its own `body`, so the request payload is addressed explicitly.
            if (this@FavoriteMutationRequest.body != null) {
                contentType(ContentType.Application.Json)
                setBody(this@FavoriteMutationRequest.body)
            }
            header("X-Expected-Account", expectedAccount)
        }.execute()

        // Matching on the numeric value lets 200 and 204 share a branch.
        return when (response.status.value) {
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                // Only a 204 with an empty body skips parsing; a 204 with content is decoded like
                // a 200.
                if (response.status == HttpStatusCode.NoContent && HttpClientUtil.isEmptyResponse(response)) {
                    Result.success(null)
                } else {
                    // runCatching sends deserialization errors to onFailure instead of throwing
                    // out of invoke.
                    val parsed = runCatching { response.body<Response<FavoriteMutationResponse?>>() }
                    parsed.fold(
                        onSuccess = { apiResponse ->
                            when (apiResponse.code) {
                                // The envelope code is separate from the HTTP status, so an HTTP
                                // 200 carrying code 401 takes the login branch below.
                                200 -> {
                                    // A server message on success is shown as info, and data may
                                    // still be null.
                                    apiResponse.msg?.let { ToasterViewModel.showInfo(it) }
                                    Result.success(apiResponse.data)
                                }

                                401, 403 -> {
                                    // This mirrors the HTTP 401/403 branch, so both levels of
                                    // login failure act the same way.
                                    if (requireLogin) GlobalViewModel.setBusy(true)
                                    Result.failure(Exception("需要登录"))
                                }

                                // Code 9999 always fails, while the warning toast depends on the
                                // current environment.
                                9999 -> {
                                    // The busy notice is only shown in one environment.
                                    if (Environment.busyToastEnvironment == Environment.current) {
                                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                                    }
                                    Result.failure(Exception("请稍后再试"))
                                }

                                else -> {
                                    // When msg is null, a fixed fallback text is used for both the
                                    // toast and the exception.
                                    val errorMsg = apiResponse.msg ?: "接口调用失败"
                                    ToasterViewModel.showWarning(errorMsg)
                                    Result.failure(Exception(errorMsg))
                                }
                            }
                        },
                        onFailure = { error ->
                            HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $error" }
                            Result.failure(HttpClientUtil.wrapException(error, "响应解析失败"))
                        }
                    )
                }
            }

            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (requireLogin) GlobalViewModel.setBusy(true)
                Result.failure(Exception("需要登录"))
            }

            else -> {
                // Any other status, such as 500, is toasted with the status included and then
                // fails.
                val errorMsg = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(errorMsg)
                Result.failure(Exception(errorMsg))
            }
        }
    }
}
