/*
 * Holds raw image bytes and decodes them into a Compose ImageBitmap on each startDecode call, not
 * once at construction.
 */
package dzx.chan.client.message

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.decodeToImageBitmap

class DecodeImageCoroutine(
    private val bytes: ByteArray,
) {
    suspend fun startDecode(): ImageBitmap = bytes.decodeToImageBitmap()
}
