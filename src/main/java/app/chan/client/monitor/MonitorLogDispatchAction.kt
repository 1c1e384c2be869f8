/*
 * Binds one MonitorLog to a callback so invoking it passes that log along.
 */
package app.chan.client.monitor

internal class MonitorLogDispatchAction(
    private val callback: (MonitorLog) -> Unit,
    private val log: MonitorLog
) : () -> Unit {
    fun dispatch() {
        callback(log)
    }

    override fun invoke() {
        dispatch()
    }
}
