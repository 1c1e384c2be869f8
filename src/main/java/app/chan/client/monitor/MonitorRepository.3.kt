package app.chan.client.monitor

import app.chan.client.GlobalViewModel
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import app.chan.client.util.JsonConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString

/**
 * The account is read once here, so each repository instance belongs to the account that was
 * signed in when it was created.
 */
class MonitorRepository private constructor() {
    private val userKey: String = GlobalViewModel.instance.account
    private val fallbackToken: String? = null

    suspend fun savePlan(plan: MonitorPlan): Result<MonitorPlan> = runCatching {
        // Revision 0 marks a plan that has not been stored yet, so only new plans are checked
        // against the membership plan limit.
        if (plan.revision == 0L) {
            require(GlobalViewModel.instance.account == userKey) { "账号已切换，请重新进入盯盘" }
            val planCount = fetchPlans().getOrThrow().size
            // The account is checked again because fetching the plans suspends, and the user may
            // switch accounts meanwhile.
            require(GlobalViewModel.instance.account == userKey) { "账号已切换，请重新进入盯盘" }
            val userState = GlobalViewModel.instance.userState.value
            val limitError = MembershipPolicy.planLimitError(userState.memberLevel, userState.memberExpiry, planCount)
            if (limitError != null) throw IllegalArgumentException(limitError)
        }
        val request = SaveRequest(plan.id, plan.revision, JsonConfig.instance.json.encodeToString(plan))
        // Once the signed-in account has changed, use the token this repository was created with
        val token = if (GlobalViewModel.instance.account == userKey) {
            GlobalViewModel.instance.token?.accessToken
        } else {
            fallbackToken
        }
        val httpClient = AuthHttpClient.instance
        val client = HttpClientUtil.httpClient()
        val timeoutMillis = 15000L
        // The outer Result holds transport failures such as timeouts or lost connections. The
        // inner Result holds non-success HTTP statuses.
        val response: Result<Result<StoredPlan?>> = try {
            Result.success(withTimeout(timeoutMillis.toDuration(DurationUnit.MILLISECONDS)) {
                val httpResponse = client.request("/monitor/save") {
                    method = HttpMethod.Post
                    token?.let { bearerAuth(it) }
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
                if (httpResponse.status.isSuccess()) {
                    Result.success(httpResponse.body<StoredPlan?>())
                } else {
                    Result.failure(IOException(httpResponse.status.toString()))
                }
            })
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            httpClient.logger.e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            httpClient.logger.e(e) { "请求失败: ${e.message}" }
            Result.failure(httpClient.mapError(e, "系统忙，请稍后重试！"))
        }
        response.getOrElse { Result.failure(AuthHttpClient.instance.mapError(it, "请求失败")) }
            .mapCatching { requireNotNull(it) { "保存失败" }.plan() }
            .getOrThrow()
    }

}
