/*
 * Holds the current toast's message, ToastType and display time as one immutable value, replaced
 * whole on each change.
 */
package dzx.chan.client.userinfo

import com.dokar.sonner.ToastType
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

data class ToasterState2(
    val message: String,
    val type: ToastType = ToastType.Normal,
    private val duration: Duration = 3000.milliseconds
) {
    override fun toString(): String = "ToasterState(message=$message, type=$type, duration=$duration)"
}
