/*
 * Pointer handler that starts the session host on every press and stops it on a double tap.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.chan.client.util.SessionStore

private object TapGestureHandler : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = { onTapped(it) },
            onPress = { SessionStore.host.onStart() }
        )
    }

    /**
     * Each press of a double tap has already called onStart, so a double tap ends with the host
     * stopped.
     */
    private fun onTapped(offset: Offset) {
        SessionStore.host.onStop()
    }

}
