package dzx.chan.client.userinfo

/**
 * The native component behind [DesktopWechatWebsiteWidget]: attached to a window handle, placed
 * over the widget's bounds, polled for its status (negative: failed, positive: shown) and detached.
 */
interface SlotManager {
    fun isReady(): Boolean
    fun attach(handle: Long, parent: Long, url: String, token: String)
    fun place(handle: Long, x: Double, y: Double, width: Double, height: Double)
    fun status(handle: Long): Int
    fun detach(handle: Long)
}
