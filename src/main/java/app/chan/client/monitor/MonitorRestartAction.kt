/*
 * Closes the runtime, then saves it, one after the other.
 */
package app.chan.client.monitor

class MonitorRestartAction(
    private val counter: MonitorLocalRuntime
) {
    suspend fun runInScope() {
        counter.close()
        counter.save()
    }
}
