/*
 * Holds the current Platform and restores the login session from it. setupFrom adapts any host
 * object into a Platform and hands it to restoreSession. On web an anonymous token is logged in
 * directly. Elsewhere the stored JSON token is decoded and validated, then passed to
 * GlobalViewModel.login, with the anonymous token as fallback.
 */
package app.chan.client.util

import app.chan.client.GlobalViewModel
import app.chan.client.Platform
import dzx.chan.client.api.data.Token
import dzx.chan.client.constant.Preferences2
import dzx.chan.client.enum.PlatformType
import app.chan.client.createContextAdapter

object SessionStore {
  val instance get() = this
  lateinit var host: Platform
    private set

  fun setupFrom(hostAny: Any?) {
    restoreSession(createContextAdapter(hostAny))
  }

  fun restoreSession(platform: Platform) {
    // Must be assigned before Prefs is read below, since Prefs gets its settings from host.
    host = platform

    if (host.platformType == PlatformType.Web) {
      GlobalViewModel.login(GlobalViewModel.anonymousToken())
      return
    }

    val raw = Prefs.getStringOrNull2("token")
    val storedToken = raw?.let {
      // Malformed JSON or missing fields raise SerializationException, a subclass of
      // IllegalArgumentException, so they yield null here.
      val decoded = try {
        JsonConfig.json.decodeFromString<Token>(it)
      } catch (e: IllegalArgumentException) {
        null
      }
      // A decoded but invalid token is handled like an undecodable one: a warning is logged and
      // the result is null.
      decoded?.takeIf { token -> token.isValidStoredToken() }
        ?: run {
          LogHolder.logger("Preferences").w { "本地偏好 ${"token"} 无法读取，使用默认状态" }
          null
        }
    }

    // Storage is cleared only when no usable token came back and either some raw value existed or
    // Preferences2.account is not "anonymous"; e.g. no stored value and account "anonymous" gives
    // false.
    val shouldClearStorage = storedToken == null && (raw != null || Preferences2.account != "anonymous")
    GlobalViewModel.login(storedToken ?: GlobalViewModel.anonymousToken(), shouldClearStorage)
  }

  /**
   * An anonymous account passes only with both tokens empty; any other needs a non-blank account
   * and a non-empty access token, while refreshToken goes unchecked.
   */
  private fun Token.isValidStoredToken(): Boolean {
    if (account == "anonymous") {
      return accessToken.isEmpty() && refreshToken.isEmpty()
    }
    // Access token must consist of printable, non-space ASCII characters only
    return account.isNotBlank() &&
        accessToken.isNotEmpty() &&
        accessToken.all { char -> char in '!'..'~' }
  }
}
