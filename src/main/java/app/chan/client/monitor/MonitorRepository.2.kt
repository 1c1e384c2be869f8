package app.chan.client.monitor

import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil

class MonitorRepository {
    private val userKey = GlobalViewModel.instance.getAccount()
    /**
     * Read once at construction and sent instead when another account has signed in since.
     */
    private val fallbackToken = GlobalViewModel.instance.getToken()?.accessToken

    suspend fun fetchPlan(monitorId: String): Result<MonitorPlan> {
        val path = "/monitor/detail"
        val body = IdRequest(monitorId)
        // Same account still signed in: use its current token, otherwise the stored one.
        val bearerToken = if (GlobalViewModel.instance.getAccount() == userKey) {
            GlobalViewModel.instance.getToken()?.accessToken
        } else {
            fallbackToken
        }
        val response = HttpClientUtil.instance
            .postJSON<StoredPlan?>(path, body, false, bearerToken = bearerToken)

        if (response.isFailure) {
            // A failed Result always holds an exception.
            return Result.failure(HttpClientUtil.instance.wrapError(response.exceptionOrNull()!!, "请求失败"))
        }
        return runCatching {
            // A null body means the call succeeded but no plan exists; runCatching turns that into
            // a failure.
            val stored = response.getOrNull() ?: throw IllegalArgumentException("盯盘不存在")
            stored.plan
        }
    }

}
