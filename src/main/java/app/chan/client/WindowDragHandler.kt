/*
 * Lets the user move a ComposeWindow by dragging its content: drag start records the global
 * pointer position and window location, and each drag moves the window by the pointer's total
 * displacement.
 */
package app.chan.client

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.awt.MouseInfo
import java.awt.Point
import java.awt.PointerInfo

internal class WindowDragHandler(
    private val enabled: Boolean,
    private val window: ComposeWindow,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When disabled, no drag detector is installed at all.
        if (!enabled) return
        var startPointer: PointerInfo? = null
        var startWindow = Point()
        detectDragGestures(
            onDragStart = {
                startPointer = MouseInfo.getPointerInfo()
                startWindow = window.location
            },
            onDrag = { change: PointerInputChange, offset: Offset ->
                val start = startPointer ?: return@detectDragGestures
                val pointer = MouseInfo.getPointerInfo() ?: return@detectDragGestures
                if (pointer.device != start.device) return@detectDragGestures
                val x = startWindow.x + pointer.location.x - start.location.x
                val y = startWindow.y + pointer.location.y - start.location.y
                // Only move while the window's center stays on the screen the drag started on.
                val screen = start.device.defaultConfiguration.bounds
                if (screen.contains(x + window.width / 2, y + window.height / 2)) window.setLocation(x, y)
            },
        )
    }
}
