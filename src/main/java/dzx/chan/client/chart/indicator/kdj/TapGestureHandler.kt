/*
 * Turns completed single taps into onHover calls carrying the tap offset. The listener is read
 * anew on each tap, so a replaced listener takes effect without restarting input handling.
 */
package dzx.chan.client.chart.indicator.kdj

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartInteractionListener

/**
 * 点击手势处理器
 * 处理单击手势
 *
 * 每次点击都从 listener.value 读取最新的回调
 */
internal class TapGestureHandler(
    private val listener: State<ChartInteractionListener>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { offset ->
                listener.value.onHover(offset)
            }
        )
    }
}
