/*
 * Moves a Compose desktop window to follow the mouse after beginDrag, by installing a global AWT
 * mouse listener that shifts the window's starting location by the cursor's travel since the drag
 * began. A left-button release anywhere, or a call to close, removes the listener and ends the
 * drag. A non-null dragOffset marks an active drag, and beginDrag closes any earlier drag first,
 * so a second call does not leave the listener registered twice.
 */
package app.chan.client.monitor

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.AWTEvent
import java.awt.Point
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

internal class WindowDragTracker(
    private val window: ComposeWindow,
    private val windowState: WindowState,
) : AutoCloseable {
    /**
     * Null whenever no drag is active, which also tells close whether the listener needs removing.
     */
    private var dragOffset: Offset? = null
    private var windowStart = Point()
    private val listener = AWTEventListener { event ->
        val mouseEvent = event as? MouseEvent ?: return@AWTEventListener
        when {
            // Release is checked before the window filter, so a release over another component
            // still ends the drag.
            mouseEvent.id == MouseEvent.MOUSE_RELEASED && mouseEvent.button == MouseEvent.BUTTON1 -> {
                close()
                return@AWTEventListener
            }
            mouseEvent.component !== window && SwingUtilities.getWindowAncestor(mouseEvent.component) !== window -> return@AWTEventListener
            mouseEvent.id != MouseEvent.MOUSE_DRAGGED && mouseEvent.id != MouseEvent.MOUSE_MOVED -> return@AWTEventListener
            // Moves with button 1 held are handled like drags; plain moves are ignored.
            mouseEvent.id == MouseEvent.MOUSE_MOVED &&
                (mouseEvent.modifiersEx and MouseEvent.BUTTON1_DOWN_MASK) == 0 -> return@AWTEventListener
        }
        val start = dragOffset ?: return@AWTEventListener
        val current = mousePositionOnScreen(mouseEvent)
        // Example: the window started at x=100 and the mouse at x=50; with the mouse now at x=80
        // the window moves to x=130.
        val nextX = windowStart.x + (current.x - start.x).toInt()
        val nextY = windowStart.y + (current.y - start.y).toInt()
        window.setLocation(nextX, nextY)
        // Window state is updated as well, so its recorded position follows the AWT location.
        windowState.position = WindowPosition(nextX.dp, nextY.dp)
    }

    fun beginDrag(startMouse: Offset) {
        close()
        windowStart = Point(window.location)
        dragOffset = startMouse
        Toolkit.getDefaultToolkit().addAWTEventListener(
            listener,
            AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_MOTION_EVENT_MASK,
        )
    }

    override fun close() {
        if (dragOffset != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener)
        }
        dragOffset = null
    }
}
