/*
 * Sends one HTTP request to the URL built from path and turns the reply into a Result, showing a
 * toast for server messages and warnings. The request carries the given method and timeout, and a
 * JSON body when one is supplied. A 200 or 204 reply is read as a Response envelope and branches
 * on the envelope's own code. HTTP 401 or 403 gets the same handling as envelope codes 401 and
 * 403, and any other status fails with a warning.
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * API请求核心方法
 */
class ApiRequestLambda3 (
    private val client: HttpClient,
    private val path: String,
    private val clearSession: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMillis: Long
){
    suspend operator fun invoke(scope: CoroutineScope): Result<Unit?> {
        val httpResponse = client.request(HttpClientUtil.buildUrl(path)){
            method = this@ApiRequestLambda3.method
            timeout(ApiTimeoutSetter(this@ApiRequestLambda3.timeoutMillis))
            // The content type and body are set only when a body exists, so a null body sends a
            // request with no JSON header.
            if (this@ApiRequestLambda3.body != null) {
                contentType(ContentType.Application.Json)
                setBody(this@ApiRequestLambda3.body)
            }
        }
        val statusCode = httpResponse.status
        // Both 200 and 204 take this branch, so a 204 is parsed like a 200 unless isEmptyResponse
        // reports it empty.
        if (statusCode == HttpStatusCode.OK || statusCode == HttpStatusCode.NoContent) {
            // 无内容的响应直接视为成功
            if (HttpClientUtil.isEmptyResponse(httpResponse)) {
                return Result.success(Unit)
            }
            // runCatching turns a malformed body into a failure Result instead of a thrown
            // exception, and the failure path logs the raw text.
            val parsed = runCatching { httpResponse.body<Response<Unit?>>() }
            return parsed.fold(
                onSuccess = { apiResponse ->
                    when (apiResponse.code) {
                        // The envelope code is checked apart from the HTTP status, so a 200 reply
                        // that carries 401 or 9999 still fails.
                        200 -> {
                            apiResponse.msg?.let { ToasterViewModel.showSuccess(it) }
                            // Returns the envelope's data, which may be null, after showing msg
                            // when one is present.
                            Result.success(apiResponse.data)
                        }
                        // setBusy(true) runs only when clearSession is set, as in the HTTP 401/403
                        // branch below.
                        401, 403 -> {
                            if (clearSession) {
                                GlobalViewModel.setBusy(busy = true)
                            }
                            Result.failure(Exception("需要登录"))
                        }
                        // 服务端繁忙
                        9999 -> {
                            // Only the DEFAULT profile shows the warning, and every profile
                            // returns the same failure.
                            if (Environment.Profile.DEFAULT == Environment.Profile.current) {
                                ToasterViewModel.showWarning("系统忙，请稍后再试")
                            }
                            Result.failure(Exception("请稍后再试"))
                        }
                        else -> {
                            // A null msg falls back to a fixed text, which is both shown and used
                            // as the exception message.
                            val errorMessage = apiResponse.msg ?: "接口调用失败"
                            ToasterViewModel.showWarning(errorMessage)
                            Result.failure(Exception(errorMessage))
                        }
                    }
                },
                onFailure = { error ->
                    HttpClientUtil.logger.e { "response = ${httpResponse.bodyAsText()} , error = $error" }
                    Result.failure(HttpClientUtil.wrapError(error, "响应解析失败"))
                }
            )
        } else if (statusCode == HttpStatusCode.Unauthorized || statusCode == HttpStatusCode.Forbidden) {
            if (clearSession) {
                GlobalViewModel.setBusy(busy = true)
            }
            return Result.failure(Exception("需要登录"))
        }else {
            val errorMessage = "接口调用失败：${statusCode}"
            ToasterViewModel.showWarning(errorMessage)
            return Result.failure(Exception(errorMessage))
        }
    }
}
