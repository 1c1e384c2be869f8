/*
 * Forwards every pinch or drag event to the listener's onDrag as centroid, pan and zoom; the
 * rotation value is discarded.
 */
package dzx.chan.client.chart.indicator.kdj

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.chart.model.ChartInteractionListener

/**
 * 变换手势处理器
 * 处理捏合缩放和拖拽平移手势
 *
 * 每次手势都从 listener.value 读取最新的回调
 */
internal class TransformGestureHandler(
    private val listener: State<ChartInteractionListener>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With panZoomLock false, rotation is not locked out once pan or zoom starts, though its
        // value is ignored below.
        detectTransformGestures(
            panZoomLock = false,
            onGesture = { centroid, pan, zoom, _ ->
                // 使用缩放、中心点和平移参数
                listener.value.onDrag(
                    centroid, // 使用中心点坐标
                    pan, // 使用平移量
                    zoom // 使用缩放比例
                )
            }
        )
    }
}
