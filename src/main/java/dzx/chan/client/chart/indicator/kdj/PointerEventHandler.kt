/*
 * Reads raw pointer events in an endless loop and forwards each one to the listener current at
 * that moment. An exit event calls onReset. A vertical scroll past a small threshold goes to onTap
 * and is consumed. The first change's position goes to onMouseMove, tagged "kdj".
 */
package dzx.chan.client.chart.indicator.kdj

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartInteractionListener
import kotlin.math.abs

/**
 * 指针事件处理器
 * 处理滚动和悬停事件
 *
 * 每个事件都从 listener.value 读取最新的回调
 */
internal class PointerEventHandler(
    private val listener: State<ChartInteractionListener>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()

                // 处理指针离开事件
                if (event.type == PointerEventType.Exit) {
                    listener.value.onReset()
                    // Skipping the scroll and hover steps means no mouse move is reported for the
                    // exit event itself.
                    continue
                }

                // 处理滚动事件
                event.changes.forEach { change ->
                    val scrollDelta = change.scrollDelta
                    // Vertical deltas of 0.1 or less are ignored, and horizontal scroll is never
                    // checked.
                    if (abs(scrollDelta.y) > 0.1f) {
                        listener.value.onTap(scrollDelta)
                        // 消费滚动事件
                        change.consume()
                    }
                }

                // 处理悬停位置，包含指标标识信息
                event.changes.firstOrNull()?.let { change ->
                    listener.value.onMouseMove(change.position, "kdj")
                }
            }
        }
    }
}
