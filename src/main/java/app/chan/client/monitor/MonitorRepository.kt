package app.chan.client.monitor

import app.chan.client.GlobalViewModel
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpRequest
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.milliseconds

class MonitorRepository {
    private val userKey: String = GlobalViewModel.instance.getAccount()
    private val fallbackToken: String? = GlobalViewModel.instance.getToken()?.accessToken

    suspend fun fetchPlans(): Result<List<MonitorPlan>> {
        // Use the live token while the same account is still signed in, otherwise the one captured at creation
        val token = if (GlobalViewModel.instance.getAccount() == userKey) {
            GlobalViewModel.instance.getToken()?.accessToken
        } else {
            fallbackToken
        }
        val helper = HttpRequest
        val plainClient = AuthHttpClient.getPlainClient()
        val result: Result<List<StoredPlan>?> = try {
            // The 15-second limit covers both the request and reading the body.
            withTimeout(15000L.milliseconds) {
                val response = plainClient.request("/monitor/list") {
                    method = HttpMethod.Post
                    // With no token, the request goes out without an Authorization header.
                    if (token != null) bearerAuth(token)
                }
                Result.success(response.body<List<StoredPlan>?>())
            }
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("\u8bf7\u6c42\u8d85\u65f6!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("\u8bf7\u6c42\u8d85\u65f6!"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            helper.logger.e(e) { "\u8fde\u63a5\u5931\u8d25: " + e.message }
            Result.failure(Exception("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u73af\u5883\u662f\u5426\u6b63\u5e38!"))
        } catch (e: Throwable) {
            helper.logger.e(e) { "\u8bf7\u6c42\u5931\u8d25: " + e.message }
            Result.failure(helper.wrapError(e, "\u7cfb\u7edf\u5fd9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01"))
        }
        // Every failure, including the messages built above, is wrapped once more here.
        val checked = result.exceptionOrNull()?.let {
            Result.failure<List<StoredPlan>?>(HttpRequest.wrapError(it, "\u8bf7\u6c42\u5931\u8d25"))
        } ?: result
        // A null body counts as an empty list, and an exception from plan() becomes a failure.
        return checked.mapCatching { list -> (list ?: emptyList()).map { v -> v.plan() } }
    }

}
