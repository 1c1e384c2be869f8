/*
 * Binds the SlotManager operations to native functions in a bundled dylib. Only isReady() triggers
 * loading, so callers need it to return true before calling the external methods.
 */
package app.chan.client.macos

import dzx.chan.client.userinfo.SlotManager
import java.io.File

internal object MacWechatEmbeddedBridge : SlotManager {
    private val loaded: Boolean by lazy { loadLibrary() }

    override fun isReady(): Boolean = loaded

    override external fun attach(handle: Long, parent: Long, url: String, token: String)

    override external fun place(handle: Long, x: Double, y: Double, width: Double, height: Double)

    override external fun status(handle: Long): Int

    override external fun detach(handle: Long)

    private fun loadLibrary(): Boolean {
        val resourcesDir = System.getProperty("compose.application.resources.dir") ?: return false
        // A missing file or load error yields false instead of throwing, and lazy caches that
        // result.
        return runCatching {
            System.load(File(resourcesDir, "libchan-wechat-webview.dylib").absolutePath)
        }.isSuccess
    }
}
