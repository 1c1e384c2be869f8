/*
 * Reacts to a counter flow. For each positive value while logged in, it flushes the drawing store
 * and then refreshes the profile.
 */
package app.chan.client

import chan.client.chart.drawing.DrawingStore
import kotlinx.coroutines.flow.FlowCollector

class TickCollector(private val globalViewModel: GlobalViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // 计数大于 0 且处于已登录状态
        if (value > 0 && globalViewModel.isLoggedIn) {
            DrawingStore.instance.flush()
            globalViewModel.refreshProfile()
        }
    }
}
