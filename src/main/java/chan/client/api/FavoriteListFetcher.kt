/*
 * Sends one authenticated HTTP request for a favorite list and turns the outcome into a Result.
 * runSuspend builds the request from the constructor's fields and executes it on the given client.
 * It then filters the response in two stages: first by HTTP status, then by the code field inside
 * the parsed Response wrapper. Login failures mark the global view model busy only when logout is
 * set, and most other failures show a warning toast before returning a failure.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.FavoriteListResponse
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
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
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope

/**
 * Each instance holds one fixed request; token is sent as a bearer header, and logout decides
 * whether auth failures set the global busy flag.
 */
class FavoriteListFetcher(
    private val client: HttpClient,
    private val url: String,
    private val logout: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val token: String
) {

    suspend fun runSuspend(scope: CoroutineScope): Result<FavoriteListResponse?> {
        val resolvedUrl = HttpClientUtil.resolveUrl(url)
        val requestBuilder = HttpRequestBuilder()
        
        requestBuilder.url(resolvedUrl)
        requestBuilder.method = method
        requestBuilder.timeout(TimeoutConfigurer(timeoutMs))
        
        // 设置请求body
        if (body != null) {
            // The JSON content type is set only when a body exists, so bodiless requests carry no
            // content type.
            requestBuilder.contentType(ContentType.Application.Json)
            // OutgoingContent is sent as is, anything else carries its type for serialization
            requestBuilder.setBody(body)
        }
        
        // 设置 token
        requestBuilder.headers.append("Authorization", "Bearer $token")
        
        val statement = HttpStatement(requestBuilder, client)
        val httpResponse = statement.execute()
        
        // 处理HTTP状态码
        val statusCode: Int = httpResponse.status.value
        // Only 200 and 204 continue to parsing; for example a 500 toasts the status text and
        // returns a failure, and 401 or 403 return before the body is read.
        when (statusCode) {
            200, HttpStatusCode.NoContent.value -> {
                // 继续处理
            }
            401, 403 -> {
                if(logout) GlobalViewModel.setBusy(true)
                return Result.failure(Exception("需要登录"))
            }
            else -> {
                val errorMsg = "接口调用失败：${httpResponse.status}"
                ToasterViewModel.showWarning(errorMsg)
                return Result.failure(Exception(errorMsg))
            }
        }

        // 解析响应体
        if (FavoriteListResponse::class == Unit::class && HttpClientUtil.isEmptyResponse(httpResponse)) {
            return Result.success(Unit as FavoriteListResponse)
        }

        @Suppress("UNCHECKED_CAST")
        val parsedResult: Result<Response<FavoriteListResponse?>> = try {
            // If building the full generic type throws, it falls back to null, so TypeInfo then
            // carries only the raw Response class.
            val type = try { typeOf<Response<FavoriteListResponse?>>() } catch (e: Throwable) { null }
            val wrapper = TypeInfo(Response::class, type)
            // Any deserialization or cast exception is caught below and routed to onFailure rather
            // than thrown.
            Result.success(httpResponse.call.bodyNullable(wrapper) as Response<FavoriteListResponse?>)
        } catch (e: Throwable) {
            Result.failure(e)
        }

        // The wrapper's code is checked independently of the HTTP status, so an HTTP 200 carrying
        // code 401 still fails as login required.
        return parsedResult.fold(
            onSuccess = { wrapper ->
                when (wrapper.code) {
                    200 -> {
                        // The server message is toasted only when present, and a null data field
                        // yields a success holding null.
                        wrapper.msg?.let { ToasterViewModel.showSuccess(it) }
                        Result.success(wrapper.data)
                    }
                    401, 403 -> {
                        if(logout) GlobalViewModel.setBusy(true)
                        Result.failure(Exception("需要登录"))
                    }
                    9999 -> {
                        // Code 9999 toasts only in the development environment but fails in every
                        // environment.
                        if(Environment.DevelopmentEnvironment == Environment.getCurrent()) {
                            ToasterViewModel.showWarning("系统忙，请稍后再试")
                        }
                        Result.failure(Exception("请稍后再试"))
                    }
                    else -> {
                        val message = wrapper.msg ?: "接口调用失败"
                        ToasterViewModel.showWarning(message)
                        Result.failure(Exception(message))
                    }
                }
            },
            onFailure = { error ->
                HttpClientUtil.logger.e { "response = ${httpResponse.bodyAsText()} , error = $error" }
                Result.failure(HttpClientUtil.toException(error, "响应解析失败"))
            }
        )
    }
}
