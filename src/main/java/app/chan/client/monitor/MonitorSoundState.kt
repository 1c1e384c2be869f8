/*
 * Holds observable sound state: each recorded knock increments a counter and turns sound back on.
 * disableIfIdle turns sound off only when no knock came after the given count and no notification
 * is active.
 */
package app.chan.client.monitor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MonitorSoundState {
    var enabled by mutableStateOf(true)
        private set
    var knockCount by mutableStateOf(0L)
        private set
    var notifying by mutableStateOf(false)
        private set

    fun recordKnock(notify: Boolean = notifying) {
        notifying = notify
        knockCount += 1L
        enabled = true
    }

    fun disableIfIdle(startKnockCount: Long) {
        if (startKnockCount == knockCount && !notifying) enabled = false
    }

    fun enable() {
        enabled = true
    }
}
