/*
 * Stores the status, message, loading and page index states so that a caller holding only a
 * no-argument function can rerun latestLogs with them.
 */
package app.chan.client.monitor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class LatestLogsRefreshRef(
    private val status: MutableState<String?>,
    private val message: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val pageIndex: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        latestLogs(status, message, loading, pageIndex)
    }
}
