/*
 * Binds a MonitorLog to a second callback, which the row uses as its double-click action.
 */
package app.chan.client.monitor

internal class MonitorLogSecondDispatchAction(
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
