package quant.chan.client.screen.backtest

import app.chan.client.util.SessionStore
import dzx.chan.client.model.Security
import kotlinx.coroutines.CoroutineScope

/**
 * Null means neither the repository nor the session host produced a list.
 */
class LoadSecuritiesLambda(private val vm: BacktestViewModel) {
    // Falls back to the session host when the repository request fails or has no list
    suspend fun runSuspend(scope: CoroutineScope): List<Security>? = vm.klineRepository.fetchSecurities().getOrNull()?.securities ?: SessionStore.instance.host.fetchSecurities()
}
