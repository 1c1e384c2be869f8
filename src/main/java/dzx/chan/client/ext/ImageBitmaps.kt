package dzx.chan.client.ext

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image
import java.util.Base64

/**
 * Decodes a base64 image (a "data:...;base64," prefix is allowed) once per text; blank or
 * undecodable text gives null.
 */
@Composable
fun rememberDecodedImageBitmap(base64: String?): ImageBitmap? = remember(base64) { decodeBase64Image(base64) }

fun decodeBase64Image(base64: String?): ImageBitmap? =
    base64?.takeIf { it.isNotBlank() }?.let { text ->
        runCatching {
            Image.makeFromEncoded(Base64.getMimeDecoder().decode(text.substringAfter("base64,"))).toComposeImageBitmap()
        }.getOrNull()
    }
