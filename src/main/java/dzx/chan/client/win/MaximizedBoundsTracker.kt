package dzx.chan.client.win

import java.awt.Frame
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/**
 * Keeps the frame's maximized bounds at the usable area (screen minus insets) of the screen the
 * frame is on, updated whenever the frame moves, until [close].
 */
class MaximizedBoundsTracker(private val window: Frame) : AutoCloseable {
    private val listener = object : ComponentAdapter() {
        override fun componentMoved(e: ComponentEvent?) = update()
    }

    fun start() {
        window.addComponentListener(listener)
        update()
    }

    private fun update() {
        val config = window.graphicsConfiguration ?: return
        val screen = config.bounds
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(config)
        window.maximizedBounds = Rectangle(
            screen.x + insets.left,
            screen.y + insets.top,
            screen.width - insets.left - insets.right,
            screen.height - insets.top - insets.bottom
        )
    }

    override fun close() {
        window.removeComponentListener(listener)
    }
}
