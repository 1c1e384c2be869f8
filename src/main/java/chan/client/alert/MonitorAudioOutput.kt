/*
 * Plays one of three bundled knock sounds through a Java Sound clip on the IO dispatcher and
 * suspends until the clip's STOP event, a timeout or a failure, turning each outcome into a
 * PlayResult. The clip in use sits in a volatile field shared with stop() and setMuted(), so
 * another thread can cut playback short. The finally block stops and closes this call's clip
 * whatever the outcome.
 */
package chan.client.alert

import pellania.composeapp.generated.resources.Res
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicBoolean
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.LineEvent
import javax.sound.sampled.LineUnavailableException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class MonitorAudioOutput : AlertPlayer {
    @Volatile private var clip: Clip? = null

    override fun setMuted(muted: Boolean) {
        // Unmuting does nothing here; muting stops and closes any clip that is playing.
        if (!muted) return
        stop()
    }

    override fun start() = Unit

    override suspend fun playAlert(knocks: Int): PlayResult {
        return withContext(Dispatchers.IO) {
            // This check runs before the try, so a count such as 4 throws IllegalArgumentException
            // to the caller instead of becoming UNAVAILABLE.
            require(knocks in 1..3)
            var local: Clip? = null
            try {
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
                        // The flag lets only the first STOP event resume the continuation, since
                        // resuming it twice would throw.
                        opened.addLineListener { event ->
                            if (event.type == LineEvent.Type.STOP && finished.compareAndSet(false, true) && cont.isActive) {
                                cont.resume(PlayResult.PLAYED)
                            }
                        }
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
                // The identity check means that when a newer call has already replaced the field,
                // its clip stays reachable by stop().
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
