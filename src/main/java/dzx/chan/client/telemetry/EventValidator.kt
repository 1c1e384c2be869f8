/*
 * Holds checkEvent, which accepts any PerfEvent and returns without checking or throwing.
 */
package dzx.chan.client.telemetry

object EventValidator {
/**
 * 事件校验入口。当前不做任何校验，所有事件原样放行。
 */
@Suppress("UNUSED_PARAMETER")
fun checkEvent(event: PerfEvent) {
}
}
