/*
 * Implements SlotManager through JNI functions in a DLL taken from the Compose resources
 * directory. Only isReady triggers the lazy load, so it must return true before attach, place,
 * status or detach are called; otherwise the external calls fail with UnsatisfiedLinkError. attach
 * adds a fixed per-user data directory and forwards the token as the native title.
 */
package dzx.chan.client.win

import dzx.chan.client.userinfo.SlotManager
import java.io.File

internal object WindowsWechatEmbeddedBridge : SlotManager {
  val instance get() = this
  /**
   * Evaluated at most once; a failed load is kept as false and never retried.
   */
  private val nativeLoaded by lazy { loadNativeLibrary() }

  override fun isReady(): Boolean = nativeLoaded

  override fun attach(handle: Long, parent: Long, url: String, token: String) {
    // The native side receives the token in its title parameter and stores data under
    // .chan/wechat-webview2 in the user's home.
    attachNative(
      handle = handle,
      parentHandle = parent,
      url = url,
      title = token,
      dataDirectory = File(System.getProperty("user.home"), ".chan/wechat-webview2").absolutePath,
    )
  }

  private external fun attachNative(
    handle: Long,
    parentHandle: Long,
    url: String,
    title: String,
    dataDirectory: String,
  )

  override external fun place(handle: Long, x: Double, y: Double, width: Double, height: Double)
  override external fun status(handle: Long): Int
  override external fun detach(handle: Long)

  private fun loadNativeLibrary(): Boolean {
    // Without the Compose resources directory property no load is attempted and isReady stays
    // false.
    val resourceDirectory = System.getProperty("compose.application.resources.dir") ?: return false
    // runCatching turns any Throwable from System.load, such as UnsatisfiedLinkError, into false.
    return runCatching {
      System.load(File(resourceDirectory, "chan-wechat-webview2.dll").absolutePath)
    }.isSuccess
  }
}
