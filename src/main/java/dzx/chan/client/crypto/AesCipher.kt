/*
 * Encrypts and decrypts strings with AES-GCM, encoding the output as Base64 IV, a dot, then Base64
 * ciphertext with tag. Both methods return null on null, empty or blank input and on any exception
 * instead of throwing. defaultKey supplies a generated key that is kept in preferences.
 */
package dzx.chan.client.crypto

import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import java.security.SecureRandom
import java.util.prefs.Preferences
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object AesCipher {
    fun encrypt(plain: String?, key: String?): String? {
        if (plain.isNullOrEmpty() || key.isNullOrBlank())
            return null

        return runCatching {
            // A fresh random 12-byte IV is drawn on each call, because GCM must never reuse an IV
            // under the same key.
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val keySpec = SecretKeySpec(keyBytes(key), "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, GCMParameterSpec(128, iv))

            val encrypted = cipher.doFinal(plain.encodeToByteArray())
            // The IV travels in clear ahead of the dot because decrypt needs it to rebuild the
            // GCMParameterSpec.
            Base64.getEncoder().encodeToString(iv) +
                "." + Base64.getEncoder().encodeToString(encrypted)
        }.getOrNull()
    }

    fun decrypt(cipherText: String?, key: String?): String? {
        if (cipherText.isNullOrBlank() || key.isNullOrBlank())
            return null

        return runCatching {
            val parts = cipherText.split(".")
            // Text with no dot or with extra dots fails here, and runCatching turns that into
            // null.
            require(parts.size == 2) { "Invalid AES-GCM payload" }

            val iv = Base64.getDecoder().decode(parts[0])
            val encrypted = Base64.getDecoder().decode(parts[1])
            val keySpec = SecretKeySpec(keyBytes(key), "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(128, iv))

            // A wrong key or altered text fails the GCM tag check and throws, which becomes null.
            cipher.doFinal(encrypted).decodeToString()
        }.getOrNull()
    }

    /** The app's settings: JvmPlatform keeps them in the user-root preferences node. */
    private val settings: Settings by lazy { PreferencesSettings(Preferences.userRoot()) }

    private const val KEY_SETTING = "cache.aes.key"

    /**
     * 기본 설정 키를 가져옵니다: a random 256-bit key made on first use and kept in the app's settings,
     * so it stays the same for this install.
     * @param subject 현재 사용되지 않음
     */
    @Synchronized
    fun defaultKey(subject: String): String? {
        // Synchronized so that two first calls cannot each generate and store a different key.
        return settings.getStringOrNull(KEY_SETTING)
            ?: ("base64:" + Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }))
                .also { settings.putString(KEY_SETTING, it) }
    }

    /**
     * A "base64:" key of 44 characters decodes to 32 bytes, and a plain 16-character ASCII key
     * gives 16 bytes. Any other length fails the require check, so encrypt and decrypt return
     * null.
     */
    private fun keyBytes(key: String): ByteArray =
            if (key.startsWith("base64:")) {
                Base64.getDecoder().decode(key.removePrefix("base64:"))
            } else {
                key.encodeToByteArray()
            }.also { bytes ->
                require(bytes.size == 16 || bytes.size == 24 || bytes.size == 32) {
                    "AES key must be 16, 24 or 32 bytes"
                }
            }
}
