/*
 * Sends one configurable HTTP call and turns the reply into a Result that holds a list of
 * withdraw-account entries. The HTTP status is checked first. On 200 or 204 the body is decoded as
 * a Response wrapper, and that wrapper's own code is checked a second time, so a 200 reply can
 * still end in failure. Warnings and success messages go to ToasterViewModel. A 401 or 403 at
 * either level sets GlobalViewModel busy only when requiresLogin is true.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.MemberWithdrawAccountResponse
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * The same instance can be run more than once, since every call reuses these values; a null body
 * means no payload and no content type are sent.
 */
class WithdrawAccountsRequest(
    private val client: HttpClient,
    private val path: String,
    private val requiresLogin: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMillis: Long,
){
    suspend fun runSuspend(scope: CoroutineScope): Result<List<MemberWithdrawAccountResponse>?> {
        // HttpClientUtil turns the stored path into the full request URL.
        val url = HttpClientUtil.resolveUrl(path)
                val response = client.request(url) {
            method = this@WithdrawAccountsRequest.method
            timeout {
                requestTimeoutMillis = timeoutMillis
            }
            // JSON content type is set only together with a non-null body, so a call with no body
            // carries neither.
            this@WithdrawAccountsRequest.body?.let {
                contentType(ContentType.Application.Json)
                setBody(it)
            }
        }
        return when (response.status.value) {
            HttpStatusCode.OK.value,
            HttpStatusCode.NoContent.value -> {
                // Unit-typed results are accepted without a body
                if (List::class == Unit::class && HttpClientUtil.isNoContent(response)) {
                    @Suppress("UNCHECKED_CAST")
                    return Result.success(Unit as List<MemberWithdrawAccountResponse>?)
                }
                // Decoding errors are caught here and never thrown; the raw body text is logged,
                // and the error comes back wrapped in a failed Result.
                runCatching { response.body<Response<List<MemberWithdrawAccountResponse>?>>() }.fold(
                    onSuccess = { apiResponse ->
                        when (apiResponse.code) {
                            200 -> {
                                // Even a successful reply shows its message as a toast when msg is
                                // non-null, and data may still be null.
                                apiResponse.msg?.let { ToasterViewModel.showSuccess(it) }
                                Result.success(apiResponse.data)
                            }

                            401, 403 -> {
                                if (requiresLogin) {
                                    GlobalViewModel.setBusy(true)
                                }
                                Result.failure(Exception("需要登录"))
                            }

                            // Application code 9999 shows a warning only in production mode but
                            // fails in every mode.
                            9999 -> {
                                if (Environment.Mode.PRODUCTION == Environment.Mode.current) {
                                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                                }
                                Result.failure(Exception("请稍后再试"))
                            }

                            else -> {
                                // The fallback text is used when msg is null, and the same text is
                                // both shown and placed in the exception.
                                val msg = apiResponse.msg ?: "接口调用失败"
                                ToasterViewModel.showWarning(msg)
                                Result.failure(Exception(msg))
                            }
                        }
                    },
                    onFailure = { error ->
                        HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $error" }
                        Result.failure(HttpClientUtil.wrapException(error, "响应解析失败"))
                    }
                )
            }

            HttpStatusCode.Unauthorized.value,
            HttpStatusCode.Forbidden.value -> {
                if (requiresLogin) {
                    GlobalViewModel.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            else -> {
                // Any other status, such as 500, is put into both the toast and the exception
                // message.
                val msg = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(msg)
                Result.failure(Exception(msg))
            }
        }
    }
}
