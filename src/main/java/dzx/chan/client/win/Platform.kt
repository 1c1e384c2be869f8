package dzx.chan.client.win

import java.awt.Shape
import java.awt.Window

/**
 * Native window frame support. A plain JDK has no custom native title bar (that needs the
 * JetBrains Runtime's window decorations), so it is reported unsupported and the window draws the
 * Compose title bar instead.
 */
object Platform {
    /** True when the native frame is usable, so the main window keeps its system decoration. */
    val nativeTrayAvailable: Boolean
        get() = DrawingButtons.isNativeFrameEnabled()

    object DrawingButtons {
        fun isSupported(): Boolean = false

        fun isNativeFrameEnabled(): Boolean = isSupported()

        // The setters below are only called when isSupported() is true.
        fun setFlag(window: Window, enabled: Boolean) {}

        fun setInt(window: Window, titleBarHeight: Int) {}

        fun setHitSpots(window: Window, hitSpots: Map<Shape, Int>) {}
    }
}
