/*
 * Keeps BacktestViewModel in step with each global state by following the account and copying the
 * effective member level.
 */
package quant.chan.client.screen.backtest

import app.chan.client.GlobalState
import app.chan.client.GlobalViewModel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class StateCollector(private val vm: BacktestViewModel) : FlowCollector<GlobalState> {
    override suspend fun emit(state: GlobalState) {
        // An anonymous session counts as no account
        val account = state.account.takeUnless { it == "anonymous" }
        // A changed account resets state and is stored in activeRecordId, then records refresh and
        // loading begins. With no account, state resets only if one was stored.
        if (account == null) { if (vm.activeRecordId != null) vm.resetStateOf(); vm.activeRecordId = null } else if (vm.activeRecordId != account) { vm.resetStateOf(); vm.activeRecordId = account; vm.refreshRecords(account, vm.requestVersion.value); vm.beginLoadOf() }
        vm.stateFlow.update { it.copy(searchMemberLevel = GlobalViewModel.instance.effectiveMemberLevel) }
    }
}
