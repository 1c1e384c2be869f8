/*
 * Asks the runtime to resolve the ID for the given log, passes it with the query to the
 * repository's deleteLog, and returns that Result unchanged.
 */
package app.chan.client.monitor

/**
 * 把本地运行时为该日志解析出的标识交给仓库保存。
 */
class LogSaveCoroutine(
    private val repository: MonitorRepository,
    private val query: String,
    private val runtime: MonitorLocalRuntime,
    private val log: MonitorLog,
) {
    /**
     * 返回仓库保存的结果。
     */
    suspend fun runSuspend(): Result<Unit> {
            return repository.deleteLog(query, runtime.resolveId(log))
    }
}
