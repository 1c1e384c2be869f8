/*
 * Removes from the local runtime each log whose signal key or ID equals that of the given log, so
 * a match on either field is enough.
 */
package app.chan.client.monitor

import kotlinx.coroutines.CoroutineScope

/**
 * 从本地运行时移除与给定日志信号键或 ID 相同的记录。
 */
class LogDedupCoroutine(
    private val runtime: MonitorLocalRuntime,
    private val log: MonitorLog,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
            runtime.removeLogs { item ->
                item.signalKey == log.signalKey || item.id == log.id
            }
    }
}
