/*
 * Wraps the Settings store of SessionStore.host to read and write string, int and long values by
 * key. Settings are fetched from host on every call, so any call before
 * SessionStore.restoreSession has set host fails with an uninitialized-property error.
 */
package app.chan.client.util

import com.russhwolf.settings.Settings

object Prefs {
  val instance get() = this

  private val settings: Settings
    get() = SessionStore.host.settings

  fun setString(key: String, value: String) {
    settings.putString(key, value)
  }

  fun setInt(key: String, value: Int) {
    settings.putInt(key, value)
  }

  fun setLong(key: String, value: Long) {
    settings.putLong(key, value)
  }

  fun getString2(key: String, defaultValue: String) = settings.getString(key, defaultValue)
  fun getStringOrNull2(key: String) = settings.getStringOrNull(key)
  fun getInt2(key: String, defaultValue: Int) = settings.getInt(key, defaultValue)
  fun getLong2(key: String, defaultValue: Long) = settings.getLong(key, defaultValue)
}
