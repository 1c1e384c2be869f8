/*
 * Flow collector that copies each emitted (pageIndex, pageSize) pair into the reminder filter form
 * state.
 */
package dzx.chan.client.userinfo

import kotlinx.coroutines.flow.FlowCollector

internal class PageChangeCollector(
    private val form: ReminderFilterFormState
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        form.pageIndex = value.first
        form.pageSize = value.second
    }
}
