/*
 * Seals a JSON cache text with AesCipher and opens it again. It then checks that a flipped payload
 * bit, another key text and a too-short key each give null.
 */
package dzx.chan.client.crypto

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

class AesCipherTest {
    /**
     * The key text is the "base64:" prefix followed by the Base64 of 32 bytes.
     */
    private val key = "base64:" + Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })

    @Test
    fun cacheTextSurvivesEncryptionAndATamperedOrForeignPayloadIsRejected() {
        val plain = """{"favorites":["600000","000001"],"name":"自选"}"""
        val sealed = AesCipher.encrypt(plain, key)!!
        assertNotEquals(plain, sealed)
        assertEquals(plain, AesCipher.decrypt(sealed, key))
        // a fresh IV each time: the same text never seals to the same payload
        assertNotEquals(sealed, AesCipher.encrypt(plain, key))

        // A sealed payload is two Base64 parts joined by a dot, with the IV first.
        val (iv, body) = sealed.split(".")
        // Flipping the low bit of the body's first byte must make decryption return null.
        val flipped = Base64.getDecoder().decode(body).also { it[0] = (it[0].toInt() xor 1).toByte() }
        assertNull(AesCipher.decrypt(iv + "." + Base64.getEncoder().encodeToString(flipped), key))
        assertNull(AesCipher.decrypt(sealed, "0123456789abcdef"))
        assertNull(AesCipher.encrypt(plain, "short"))
    }
}
