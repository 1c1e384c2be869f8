/*
 * Sends one HTTP request and turns the reply into a Result carrying a Token. The configured URL is
 * resolved first and the request is built with the given method, timeout and optional JSON body,
 * then executed. HTTP status is checked before the body is parsed into a Response wrapper. The
 * wrapper's own code then decides between success, a login-required failure, a busy failure or a
 * generic failure, with toasts shown along the way.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.Token
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class ApiCallCoroutine3(
    private val client: HttpClient, // 注入 HttpClient 实例
    private val url: String,
    private val clearToken: Boolean,
    private val method: HttpMethod,
    private val body: Any?, // 存储原始body对象
    private val timeoutMs: Long
) {
    /**
     * 核心执行方法：发送请求并解析接口响应
     */
    public suspend fun runSuspend(scope: CoroutineScope): Result<Token?> {
        // Shadows the url property, so the request below uses the resolved address rather than the
        // raw one.
        val url = HttpClientUtil.instance.resolveUrl(url)

        // 构建请求
        val statement = client.prepareRequest {
            url(url)
            // The qualified this is needed because the request builder has its own method
            // property, which the plain name would refer to.
            this.method = this@ApiCallCoroutine3.method
            // 设置超时
            timeout(TimeoutConfigurer(timeoutMs))
            // 设置请求体
            this@ApiCallCoroutine3.body?.let {
                contentType(ContentType.Application.Json)
                setBody(it) // 直接设置原始对象（让Ktor处理类型）
            }
        }

        // 执行请求
        val response = statement.execute()
        val statusCode = response.status.value

        // 检查响应状态
        if (statusCode !in arrayOf(200, HttpStatusCode.NoContent.value)) {
            return when (statusCode) {
                401, 403 -> {
                    // Only calls created with clearToken set the global busy flag on 401 or 403;
                    // the failure is returned either way.
                    if (clearToken) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }

                else -> {
                    val errorMsg = "接口调用失败：${response.status}"
                    ToasterViewModel.showWarning(errorMsg)
                    Result.failure(Exception(errorMsg))
                }
            }
        }
        // ----------------------------------------------------------
        // 关键点：如果 Token 是 Unit 且响应为空，则直接返回 Result.success(Unit as Token)
        // ----------------------------------------------------------
        if (Token::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(response)) {
            @Suppress("UNCHECKED_CAST")
            return Result.success(Unit as Token)
        }

        // Parse errors are captured here so they can be logged and returned; errors thrown by
        // execute above are not caught and reach the caller.
        val responseData = runCatching {
            @Suppress("UNCHECKED_CAST")
            response.call.bodyNullable(typeInfo<Response<Token?>>()) as Response<Token?>
        }

        val exceptionOrNull = responseData.exceptionOrNull()
        if (exceptionOrNull != null) {
            HttpClientUtil.instance.logger.also { logger ->
                logger.e(tag = logger.tag) { "response = ${response.bodyAsText()} , error = $exceptionOrNull" }
            }
            return Result.failure<Token?>(
                HttpClientUtil.instance.toException(
                    exceptionOrNull,
                    "响应解析失败"
                )
            )
        }
        // Cannot throw, since a parse failure has already returned.
        val data = responseData.getOrThrow()
        when (data.code) {
            200 -> {
                if (data.msg != null) {
                    ToasterViewModel.showSuccess(data.msg)
                }
                // The payload may be null even on success.
                return Result.success(data.data)
            }
            401, 403 -> {
                if (clearToken) {
                    GlobalViewModel.instance.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }

            9999 -> {
                // The warning is shown only in one environment, but the failure is returned in all
                // of them.
                if (Environment.currentEnvironment == Environment.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                return Result.failure(Exception("请稍后再试"))
            }

            else -> {
                // A null server message falls back to a generic text.
                val errorMsg = data.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(errorMsg)
                return Result.failure(Exception(errorMsg))
            }
        }
    }
}
