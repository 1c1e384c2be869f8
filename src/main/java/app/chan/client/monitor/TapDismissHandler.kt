/*
 * Pointer handler that runs the given action on a double tap; single taps and long presses trigger
 * nothing.
 */
package app.chan.client.monitor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapDismissHandler(private val action: () -> Unit) : PointerInputEventHandler {
	override suspend fun PointerInputScope.invoke() {
		detectTapGestures(onDoubleTap = { action() })
	}
}
