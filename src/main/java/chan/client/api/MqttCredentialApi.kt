package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.MqttCredentialRequest
import dzx.chan.client.api.data.MqttCredentialResponse
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import app.chan.client.util.httpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class MqttCredentialApi {
    @Suppress("UNCHECKED_CAST")
    suspend fun fetchCredential(key: String): Result<MqttCredentialResponse> {
        val path = "/user/mqtt/credential"
        val requestBody: Any? = MqttCredentialRequest(key)
        val timeoutMillis = 15000L
        // An expired session is not reported to the login flow for this request
        val requireLogin = false
        val client = httpClient
        val httpMethod = HttpMethod.Post
        // The outer Result only holds a failure when a catch below fires. The return statement
        // unwraps it, so callers always get a flat Result.
        val result: Result<Result<MqttCredentialResponse>> = try {
            // Both this coroutine timeout and the Ktor request timeout use 15000 ms. Whichever
            // fires first gives the same "请求超时!" failure.
            Result.success(withTimeout(timeoutMillis.milliseconds) {
                val response = client.request(HttpClientUtil.buildUrl(path)) {
                    method = httpMethod
                    timeout { requestTimeoutMillis = timeoutMillis }
                    if (requestBody != null) {
                        contentType(ContentType.Application.Json)
                        setBody(requestBody)
                    }
                }
                val status = response.status.value
                // Only 200 and 204 go on to parsing. Any other status, including other 2xx codes,
                // fails here.
                if (status != 200 && status != HttpStatusCode.NoContent.value) {
                    when (status) {
                        401, 403 -> {
                            if (requireLogin) {
                                GlobalViewModel.setLoginRequired(true)
                            }
                            // A 401 or 403 shows no toast, unlike other failing statuses.
                            Result.failure(Exception("需要登录"))
                        }
                        else -> {
                            val message = "接口调用失败：" + response.status
                            ToasterViewModel.showError(message)
                            Result.failure(Exception(message))
                        }
                    }
                } else if (MqttCredentialResponse::class == Unit::class && HttpClientUtil.isEmptyResponse(response)) {
                    Result.success(Unit as MqttCredentialResponse)
                } else {
                    // An HTTP 200 can still carry an error, because the outcome is decided by the
                    // code inside the Response envelope.
                    runCatching { response.body<Response<MqttCredentialResponse?>>() }.fold(
                        onSuccess = { apiResponse ->
                            when (apiResponse.code) {
                                200 -> {
                                    apiResponse.msg?.let { ToasterViewModel.showSuccess(it) }
                                    // The cast drops the nullability of data, so a code of 200
                                    // with no data gives a success holding null.
                                    Result.success(apiResponse.data) as Result<MqttCredentialResponse>
                                }
                                401, 403 -> {
                                    if (requireLogin) {
                                        GlobalViewModel.setLoginRequired(true)
                                    }
                                    Result.failure(Exception("需要登录"))
                                }
                                // For code 9999, the toast appears only in DEV, but the caller
                                // always gets a failure.
                                9999 -> {
                                    if (Environment.DEV == Environment.current) {
                                        ToasterViewModel.showError("系统忙，请稍后再试")
                                    }
                                    Result.failure(Exception("请稍后再试"))
                                }
                                else -> {
                                    val message = apiResponse.msg ?: "接口调用失败"
                                    ToasterViewModel.showError(message)
                                    Result.failure(Exception(message))
                                }
                            }
                        },
                        onFailure = { error ->
                            HttpClientUtil.logger.e { "error = $error" }
                            Result.failure(HttpClientUtil.wrapError(error, "响应解析失败"))
                        }
                    )
                }
            })
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            HttpClientUtil.logger.e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            HttpClientUtil.logger.e(e) { "请求失败: ${e.message}" }
            Result.failure(HttpClientUtil.wrapError(e, "系统忙，请稍后重试！"))
        }
        return result.getOrElse { Result.failure(HttpClientUtil.wrapError(it, "请求失败")) }
    }
}
