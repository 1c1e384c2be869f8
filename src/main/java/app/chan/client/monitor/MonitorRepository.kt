package app.chan.client.monitor

import app.chan.client.GlobalViewModel
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import app.chan.client.util.JsonConfig
import io.ktor.http.HttpMethod
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlin.time.Duration.Companion.milliseconds

/**
 * The monitor plans and their alert logs on the server. The account is read once here, so each
 * repository instance belongs to the account that was signed in when it was created: while that
 * account is still signed in its live token is sent, otherwise [fallbackToken] (by default the token
 * of creation time). With no token, the request goes out without an Authorization header.
 */
class MonitorRepository(
    private val fallbackToken: String? = GlobalViewModel.instance.token?.accessToken,
) {
    private val userKey: String = GlobalViewModel.instance.account

    suspend fun fetchPlans(): Result<List<MonitorPlan>> =
        // A null body counts as an empty list, and an exception from plan() becomes a failure.
        post<List<StoredPlan>?>("/monitor/list", null).mapCatching { list -> (list ?: emptyList()).map { it.plan() } }

    suspend fun fetchPlan(monitorId: String): Result<MonitorPlan> =
        // A null body means the call succeeded but no plan exists.
        post<StoredPlan?>("/monitor/detail", IdRequest(monitorId))
            .mapCatching { stored -> (stored ?: throw IllegalArgumentException("盯盘不存在")).plan() }

    suspend fun savePlan(plan: MonitorPlan): Result<MonitorPlan> = runCatching {
        // Revision 0 marks a plan that has not been stored yet, so only new plans are checked
        // against the membership plan limit.
        if (plan.revision == 0L) {
            require(GlobalViewModel.instance.account == userKey) { "账号已切换，请重新进入盯盘" }
            val planCount = fetchPlans().getOrThrow().size
            // The account is checked again because fetching the plans suspends, and the user may
            // switch accounts meanwhile.
            require(GlobalViewModel.instance.account == userKey) { "账号已切换，请重新进入盯盘" }
            val state = GlobalViewModel.instance.stateFlow.value
            val limitError = MembershipPolicy.monitorLimitMessage(state.memberLevel, state.memberStatus, planCount)
            if (limitError != null) throw IllegalArgumentException(limitError)
        }
        val request = SaveRequest(plan.id, plan.revision, JsonConfig.json.encodeToString(plan))
        post<StoredPlan?>("/monitor/save", request)
            .mapCatching { requireNotNull(it) { "保存失败" }.plan() }
            .getOrThrow()
    }

    /** 加入盯盘: stores [plan] as a new monitor, within the membership's plan limit. */
    suspend fun join(plan: MonitorPlan): Result<MonitorPlan> = savePlan(plan)

    /**
     * 删除监控; a non-null [backupAppId] is sent as the token instead of the resolved one.
     */
    suspend fun deleteMonitor(monitorId: String, backupAppId: String?): Result<Unit> =
        post<Unit>("/monitor/delete", IdRequest(monitorId), backupAppId ?: resolveToken())

    suspend fun syncLogs(sessionId: String, logs: List<MonitorLog>): Result<List<MonitorLogReceipt>> =
        post<List<MonitorLogReceipt>?>("/monitor/logs/sync", SyncRequest(sessionId, logs)).map { it ?: emptyList() }

    suspend fun fetchLogs(
        logType: String,
        startAt: String?,
        endAt: String?,
        filter: MonitorLogFilter,
    ): Result<MonitorLogPage> =
        // A null body still becomes a failure, with the message "日志读取失败".
        post<MonitorLogPage?>("/monitor/logs", LogsRequest(logType, startAt, endAt, filter))
            .mapCatching { page -> requireNotNull(page) { "日志读取失败" } }

    suspend fun markLogRead(logId: String): Result<Unit> = post("/monitor/log/read", IdRequest(logId))

    /**阅读所有日志*/
    suspend fun markAllLogsRead(id: String): Result<Unit> = post("/monitor/log/readAll", IdRequest(id))

    suspend fun deleteLog(monitorId: String, logId: String): Result<Unit> =
        post("/monitor/log/delete", LogIdRequest(monitorId, logId))

    /**
     * 删除与筛选条件匹配的日志。
     */
    suspend fun deleteMatchingLogs(query: String, filter: MonitorLogFilter): Result<Unit> =
        post("/monitor/logs/deleteMatching", LogsRequest(query, null, null, filter))

    // The signed-in account's token, or the token given to this repository for another account
    private fun resolveToken(): String? =
        if (GlobalViewModel.instance.account == userKey) GlobalViewModel.instance.token?.accessToken else fallbackToken

    /**
     * POSTs [body] as JSON and unwraps the server's envelope. The 15 s limit covers both the request
     * and reading the body.
     */
    private suspend inline fun <reified T> post(path: String, body: Any?, token: String? = resolveToken()): Result<T> = try {
        withTimeout(15_000L.milliseconds) {
            HttpClientUtil.execute<T>(
                AuthHttpClient.plainClient, path, needLogin = false, method = HttpMethod.Post, body = body,
                headers = token?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap(),
            )
        }
    } catch (e: TimeoutCancellationException) {
        Result.failure(Exception("请求超时!"))
    }

    /**
     * Serialized field names come from these property names; renaming changes the output.
     */
    @Serializable
    private data class IdRequest(val id: String)

    @Serializable
    private data class LogIdRequest(
        val id: String,
        val logId: String,
    )

    /**
     * beforeTime and beforeId are nullable but have no defaults, so callers pass both.
     */
    @Serializable
    private data class LogsRequest(
        val id: String,
        val beforeTime: String?,
        val beforeId: String?,
        val filter: MonitorLogFilter,
    )

    @Serializable
    private data class SaveRequest(
        val id: String,
        val revision: Long,
        val configJson: String,
    )

    /**
     * configJson must decode as a MonitorPlan, or plan() throws; any id, revision or createdAt
     * inside it is replaced by these fields.
     */
    @Serializable
    data class StoredPlan(
        val id: String,
        val configJson: String,
        val revision: Long,
        val createdAt: String,
    ) {
        // Decodes the stored config, then takes id, revision and creation time from the stored row.
        fun plan(): MonitorPlan = JsonConfig.json.decodeFromString<MonitorPlan>(configJson)
            .copy(id = id, revision = revision, createdAt = createdAt)
    }

    @Serializable
    private data class SyncRequest(val id: String, val logs: List<MonitorLog>)
}
