/*
 * Plays the knock sound for a count from 1 to 3 through a Java Sound clip and suspends on the IO
 * dispatcher until the clip reports STOP, five seconds pass, or no audio line is available. The
 * current clip is kept in a volatile field that stop() reads from any thread, letting a caller end
 * playback early. Every path through playAlert ends in its finally block, which stops and closes
 * the clip.
 */
package chan.client.alert

import pellania.composeapp.generated.resources.Res
import java.io.ByteArrayInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.LineEvent
import javax.sound.sampled.LineUnavailableException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object PlatformAlertAudio : AlertPlayer {
    /**
     * Set as soon as a clip is obtained, so stop() can reach it even before it is opened.
     */
    @Volatile private var clip: Clip? = null

    override fun setMuted(muted: Boolean) {
        if (muted) return
        stop()
    }

    override fun start() = Unit

    override suspend fun playAlert(knocks: Int): PlayResult {
        return withContext(Dispatchers.IO) {
            // Out-of-range counts fail here, outside the try, so they are not caught below.
            require(knocks in 1..3)
            var local: Clip? = null
            try {
                // For example, knocks = 3 loads files/alert-knock-3.wav.
                val wav = Res.readBytes("files/alert-knock-$knocks.wav")
                val opened = AudioSystem.getClip().also {
                    local = it
                    clip = it
                }
                AudioSystem.getAudioInputStream(ByteArrayInputStream(wav)).use { opened.open(it) }
                // Wait for the clip to stop, giving up after five seconds.
                withTimeoutOrNull(5_000) {
                    suspendCancellableCoroutine<PlayResult> { cont ->
                        val finished = AtomicBoolean(false)
                        opened.addLineListener { event ->
                            if (event.type == LineEvent.Type.STOP && finished.compareAndSet(false, true) && cont.isActive) {
                                cont.resume(PlayResult.PLAYED)
                            }
                        }
                        // When the timeout fires, this cancellation stops and closes the clip, and
                        // the null result becomes UNAVAILABLE.
                        cont.invokeOnCancellation {
                            opened.stop()
                            opened.close()
                        }
                        opened.start()
                    }
                } ?: PlayResult.UNAVAILABLE
            } catch (e: IllegalArgumentException) {
                // No line of this machine can play a clip (no audio device).
                PlayResult.UNAVAILABLE
            } catch (e: LineUnavailableException) {
                PlayResult.UNAVAILABLE
            } finally {
                if (clip === local) clip = null
                local?.stop()
                local?.close()
            }
        }
    }

    override fun stop() {
        clip?.let {
            it.stop()
            it.close()
        }
        clip = null
    }
}
