package dzx.chan.client.userinfo

import kotlinx.coroutines.flow.FlowCollector

internal class OnPairChangedCollector(
    private val viewModel: MemberViewModel
) : FlowCollector<Pair<String?, Long>> {
    override suspend fun emit(value: Pair<String?, Long>) = onPairChanged(value)

    // Acts only when the account or its epoch differs from the last one seen
    private fun onPairChanged(pair: Pair<String?, Long>) {
        // Pair equality checks both parts, so a new epoch for the same account counts as a change.
        if (pair != viewModel.lastUser) {
            viewModel.lastUser = pair
            viewModel.resetPendingRefresh()
        }
    }
}
