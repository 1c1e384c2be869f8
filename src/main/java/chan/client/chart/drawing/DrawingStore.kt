/*
 * Singleton DrawingSync wired to the global account and epoch, the session host's app state, and
 * DrawingApi, re-activating the document whenever that identity changes.
 */
package chan.client.chart.drawing

import app.chan.client.GlobalViewModel
import app.chan.client.util.SessionStore
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

object DrawingStore : DrawingSync(
    {
        GlobalViewModel.instance.stateFlow.value.let { DrawingIdentity(it.account, it.accountEpoch) }
    },
    { SessionStore.host.appState },
    DrawingApi,
) {
    val instance get() = this
    init {
        // 账号或其 epoch 变化时重新激活文档。
        scope.launch {
            // StateFlow replays its current value, so collection activates at once;
            // distinctUntilChanged skips repeats of the same account and epoch.
            GlobalViewModel.instance.stateFlow
                .map { it.account to it.accountEpoch }
                .distinctUntilChanged()
                .collect { (account, epoch) -> activateDocument(account, epoch) }
        }
    }
}
