/*
 * Awaits the repository's join of one monitor plan, then, if the same account is still logged in,
 * clears the pinned flag and shows a toast with either the error or the joined target's name.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.MutableState
import app.chan.client.GlobalViewModel
import app.chan.client.monitor.MonitorPlan
import app.chan.client.monitor.MonitorRepository
import dzx.chan.client.userinfo.ToasterViewModel
import kotlinx.coroutines.CoroutineScope

internal class JoinMonitorLambda(
    private val repository: MonitorRepository,
    private val plan: MonitorPlan,
    private val account: String,
    private val pinned: MutableState<Boolean>
) {

    suspend fun runJoinMonitor(scope: CoroutineScope) {
        repository.join(plan).also { result ->
            // Only report back while the same account is still logged in
            if (GlobalViewModel.account != account || !GlobalViewModel.isLoggedIn) {
                return@also
            }
            // Cleared on both success and failure, but left untouched when the account check above
            // returns early.
            pinned.value = false
            result.exceptionOrNull()?.let { error ->
                ToasterViewModel.showError(error.message ?: "加入盯盘失败，请重试")
                return@also
            }
            // Cannot throw here, because a failure has already returned above.
            val target = result.getOrThrow()
            ToasterViewModel.showSuccess("已加入盯盘：${target.name}")
        }
    }

}
