/*
 * Behaves the same as LatestLogsRefreshRef: as a plain Function0, it passes its four stored states
 * to latestLogs each time invoke runs.
 */
package app.chan.client.monitor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class LatestLogsRefreshRefSecond(
    private val status: MutableState<String?>,
    private val message: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val pageIndex: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        latestLogs(status, message, loading, pageIndex)
    }
}
