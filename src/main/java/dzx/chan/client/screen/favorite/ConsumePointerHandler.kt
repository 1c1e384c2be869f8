/*
 * Swallows all pointer input: within one pointer event scope it loops until cancelled and marks
 * each change of every event as consumed.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes every pointer change it receives. */
internal object ConsumePointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }
}
