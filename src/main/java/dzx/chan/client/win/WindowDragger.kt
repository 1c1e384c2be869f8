package dzx.chan.client.win

import java.awt.AWTEvent
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent

/**
 * Moves an undecorated window with the pointer: [startDrag] is called on a press, and from then on
 * every drag event moves the window by the pointer's travel until the button is released.
 */
class WindowDragger(private val window: Window) {
    private var startPointer: Point? = null
    private var startWindow = Point()

    private val listener = AWTEventListener { event ->
        if (event !is MouseEvent) return@AWTEventListener
        val start = startPointer ?: return@AWTEventListener
        when (event.id) {
            MouseEvent.MOUSE_DRAGGED -> {
                val pointer = event.locationOnScreen
                window.setLocation(startWindow.x + pointer.x - start.x, startWindow.y + pointer.y - start.y)
            }
            MouseEvent.MOUSE_RELEASED -> stopDrag()
        }
    }

    fun startDrag() {
        // Each press of a double-click calls this; the listener is added only once per drag.
        if (startPointer == null) {
            Toolkit.getDefaultToolkit().addAWTEventListener(
                listener,
                AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_MOTION_EVENT_MASK
            )
        }
        startPointer = MouseInfo.getPointerInfo()?.location ?: return stopDrag()
        startWindow = window.location
    }

    private fun stopDrag() {
        startPointer = null
        Toolkit.getDefaultToolkit().removeAWTEventListener(listener)
    }
}
