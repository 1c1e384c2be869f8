/*
 * Turns arrow-key presses into a Direction for keyListener. The listener's Boolean answer becomes
 * the result, and with no listener set every key goes unhandled.
 */
package dzx.chan.client.chart.timeshare

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType

class ArrowKeyHandler {

    var keyListener: ((Direction) -> Boolean)? = null

    fun onKeyEvent(keyEvent: Key, type: KeyEventType, consumed: Boolean): Boolean {
        // Only fresh key-down events count, so key-up events and consumed events return false.
        if (consumed || type != KeyEventType.KeyDown) return false

        val direction = when (keyEvent) {
            Key.DirectionLeft -> Direction.LEFT
            Key.DirectionRight -> Direction.RIGHT
            Key.DirectionUp -> Direction.UP
            Key.DirectionDown -> Direction.DOWN
            else -> return false
        }

        return keyListener?.invoke(direction) ?: false
    }
}
