/*
 * Checks that bundled resources load and decode. Each drawable listed in used must decode through
 * Skia to an image of positive width, the three alert knock clips must parse as mono 16-bit audio
 * with frames, and the privacy policy file must be non-empty.
 */
package pellania.composeapp.generated.resources

import java.io.ByteArrayInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getDrawableResourceBytes
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import org.jetbrains.skia.Image
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ResourcesTest {
    // The drawables the window, title bar, splash, nav, dialogs, layout picker and caption buttons draw.
    private val used = listOf(
        Res.drawable.logo_48, Res.drawable.splash_logo_256, Res.drawable.splash_market_backdrop,
        Res.drawable.wechat, Res.drawable.wechat_mini_program_code, Res.drawable.close_24,
        Res.drawable.modify_config_24, Res.drawable.layout_h1_48, Res.drawable.layout_h2_48,
        Res.drawable.layout_l1r2_48, Res.drawable.layout_l2r1_48, Res.drawable.layout_t1b2_48,
        Res.drawable.layout_t2b1_48, Res.drawable.layout_t2b2_48, Res.drawable.layout_t3b3_48,
        Res.drawable.layout_v2_48, Res.drawable.mac_close_32, Res.drawable.mac_close_hov_32,
        Res.drawable.mac_maximize_32, Res.drawable.mac_maximize_hov_32, Res.drawable.mac_minimize_32,
        Res.drawable.mac_minimize_hov_32, Res.drawable.mac_restore_hov_32, Res.drawable.windows_close_32,
        Res.drawable.windows_maximize_32, Res.drawable.windows_minimize_32, Res.drawable.windows_restore_32,
    )

    @Test
    fun everyUsedDrawableDecodesAsAnImage() = runBlocking {
        // getDrawableResourceBytes is a suspend call, hence runBlocking, and each drawable is read
        // for the system's current resource environment.
        used.forEach { drawable ->
            val bytes = getDrawableResourceBytes(getSystemResourceEnvironment(), drawable)
            // The drawable's toString is the failure message, so a failing assertion names the
            // resource.
            assertTrue(Image.makeFromEncoded(bytes).width > 0, drawable.toString())
        }
    }

    /**
     * Files alert-knock-1.wav to alert-knock-3.wav are read as raw bytes from the Res files.
     */
    @Test
    fun alertSoundsAreMono16BitClips() = runBlocking {
        (1..3).forEach { knocks ->
            AudioSystem.getAudioInputStream(ByteArrayInputStream(Res.readBytes("files/alert-knock-$knocks.wav"))).use {
                // AudioSystem reads the WAV header: one channel and 16-bit samples are required,
                // and a frameLength above 0 rejects an empty clip.
                assertEquals(1, it.format.channels)
                assertEquals(16, it.format.sampleSizeInBits)
                assertTrue(it.frameLength > 0)
            }
        }
    }

    @Test
    fun packageSmokeFindsThePrivacyPolicy() = runBlocking {
        assertTrue(Res.readBytes("files/legal/privacy-policy.txt").isNotEmpty())
    }
}
