package chan.client.chart.drawing

import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/** 画线 HTTP 调用封装。除取消外不抛出异常，失败一律返回 null。 */
object DrawingApi : DrawingRepository {

    /** 拉远端版本号。 */
    override suspend fun fetchVersion(account: String, scope: String): DrawingVersionResponse? {
        val client = AuthHttpClient.getAuthedClient()
        // 外层记录请求异常，内层为请求本身的结果
        val result: Result<Result<DrawingVersionResponse>> = try {
            // The 5-second bound covers both sending the request and decoding the body. When it
            // expires, withTimeout throws TimeoutCancellationException.
            Result.success(withTimeout(5000L.milliseconds) {
                Result.success(
                    client.request("/drawing/version") {
                        method = HttpMethod.Post
                        parameter("account", account)
                        parameter("scope", scope)
                    }.body<DrawingVersionResponse>()
                )
            })
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so this branch must stay
            // above the rethrow below. Otherwise a timeout would cancel the caller instead of
            // returning null.
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            // Kept ahead of the IOException branch so a client-side timeout is reported as a
            // timeout, not as a connection failure. Timeouts are not logged.
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            // Rethrowing lets the caller's cancellation propagate. This is the only way an
            // exception leaves the method.
            throw e
        } catch (e: IOException) {
            HttpClientUtil.logger.e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            // Any other failure ends up here, including a response body that cannot be decoded.
            HttpClientUtil.logger.e(e) { "请求失败: ${e.message}" }
            Result.failure(HttpClientUtil.toException(e, "系统忙，请稍后重试！"))
        }
        // Every failure path ends as null, so callers cannot tell a timeout from a server error.
        return result.getOrElse { Result.failure(HttpClientUtil.toException(it, "请求失败")) }.getOrNull()
    }

    /** 拉远端画线列表。 */
    override suspend fun fetchList(account: String, scope: String): DrawingListResponse? {
        val client = AuthHttpClient.getAuthedClient()
        // 外层记录请求异常，内层为请求本身的结果
        val result: Result<Result<DrawingListResponse>> = try {
            // Same timeout and catch order as fetchVersion, for the same reasons.
            Result.success(withTimeout(5000L.milliseconds) {
                Result.success(
                    client.request("/drawing/list") {
                        method = HttpMethod.Post
                        parameter("account", account)
                        parameter("scope", scope)
                    }.body<DrawingListResponse>()
                )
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
            Result.failure(HttpClientUtil.toException(e, "系统忙，请稍后重试！"))
        }
        return result.getOrElse { Result.failure(HttpClientUtil.toException(it, "请求失败")) }.getOrNull()
    }

    /** 提交一条变更。 */
    override suspend fun mutate(account: String, mutation: DrawingMutation): DrawingMutationResponse? {
        val client = AuthHttpClient.getAuthedClient()
        // 外层记录请求异常，内层为请求本身的结果
        val result: Result<Result<DrawingMutationResponse>> = try {
            Result.success(withTimeout(5000L.milliseconds) {
                Result.success(
                    client.request("/drawing/mutate") {
                        method = HttpMethod.Post
                        parameter("account", account)
                        // The mutation is sent as a JSON body, while account stays a query
                        // parameter.
                        contentType(ContentType.Application.Json)
                        setBody(mutation)
                    }.body<DrawingMutationResponse>()
                )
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
            Result.failure(HttpClientUtil.toException(e, "系统忙，请稍后重试！"))
        }
        return result.getOrElse { Result.failure(HttpClientUtil.toException(it, "请求失败")) }.getOrNull()
    }
}
