/*
 * Sends one favorite-related HTTP request through Ktor and turns the outcome into a Result. run
 * builds the request with an optional JSON body, a per-request timeout from
 * RequestTimeoutConfigurer and the X-Expected-Account header. It checks the HTTP status first,
 * then decodes the Response wrapper and checks its business code. Auth failures at either level
 * set the global view model busy when requiresLogin is true, and most other failures show a
 * warning toast.
 */
package dzx.chan.client.api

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
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * 收藏相关的 mutation 请求。
 *
 * Header 携带 `X-Expected-Account: <account>`。
 */
internal class FavoriteMutation(
    private val client: HttpClient,
    private val path: String,
    private val requiresLogin: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val expectedAccount: String
) {
    /**
     * 执行请求并返回结果。
     *
     * @param scope 协程作用域。
     */
    suspend fun run(scope: CoroutineScope): Result<FavoriteMutationResponse?> {
        // The path is passed through HttpClientUtil.resolveUrl before use, so callers may supply
        // it in whatever form that helper accepts.
        val resolvedPath = HttpClientUtil.resolveUrl(path)
        val httpStatement = client.prepareRequest {
            url(resolvedPath)
            this.method = this@FavoriteMutation.method
            timeout(RequestTimeoutConfigurer(timeoutMs))
            // The JSON content type is set only when a body exists, so requests without a body
            // carry no content type.
            this@FavoriteMutation.body?.let {
                contentType(ContentType.Application.Json)
                setBody(it)
            }
            header("X-Expected-Account", expectedAccount)
        }

        // Errors thrown while executing, such as a timeout, are not caught here and propagate out
        // of run instead of becoming a failed Result.
        val response: HttpResponse = httpStatement.execute()
        val httpCode = response.status.value

        // Only 200 and 204 fall through to body parsing; every other status returns early.
        when (httpCode) {
            200, HttpStatusCode.NoContent.value -> {
                // 继续解析业务包装
            }
            // An HTTP-level 401 or 403 gets the same handling as a business-level 401 or 403
            // below.
            401, 403 -> {
                if (requiresLogin) {
                    GlobalViewModel.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }
            else -> {
                val toast = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(toast)
                return Result.failure(Exception(toast))
            }
        }

        if (FavoriteMutationResponse::class == Unit::class && HttpClientUtil.isEmptyResponse(response)) {
            @Suppress("UNCHECKED_CAST")
            return Result.success(Unit as FavoriteMutationResponse)
        }

        // runCatching turns any decoding error into a failure, which the onFailure branch logs
        // together with the raw body text.
        val apiResponseResult = runCatching {
            response.body<Response<FavoriteMutationResponse?>>()
        }

        return apiResponseResult.fold(
            onSuccess = { apiResponse: Response<FavoriteMutationResponse?> ->
                when (apiResponse.code) {
                    // Success may carry null data, and a non-null msg is shown as a success toast.
                    200 -> {
                        apiResponse.msg?.let { msg ->
                            ToasterViewModel.showSuccess(msg)
                        }
                        Result.success(apiResponse.data)
                    }

                    401, 403 -> {
                        if (requiresLogin) {
                            GlobalViewModel.setBusy(true)
                        }
                        Result.failure(Exception("需要登录"))
                    }

                    // The busy warning toast appears only in development mode, but the failure is
                    // returned in every mode.
                    9999 -> {
                        if (Environment.Mode.DEVELOPMENT == Environment.Mode.current) {
                            ToasterViewModel.showWarning("系统忙，请稍后再试")
                        }
                        Result.failure(Exception("请稍后再试"))
                    }

                    else -> {
                        // When the server sends no msg, a generic text is used for both the toast
                        // and the exception.
                        val toast = apiResponse.msg ?: "接口调用失败"
                        ToasterViewModel.showWarning(toast)
                        Result.failure(Exception(toast))
                    }
                }
            },
            onFailure = { error ->
                HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $error" }

                var ex: Exception = HttpClientUtil.toException(error, "响应解析失败")
                Result.failure(ex)
            }
        )
    }
}
