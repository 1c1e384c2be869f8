package dzx.chan.client.userinfo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ActiveKeyTracker {
    private val activeKeys = linkedSetOf<Any>()
    private val idleCallbacks = linkedSetOf<() -> Unit>()
    private var active by mutableStateOf(false)

    fun isActive(): Boolean = active

    /**
     * Marks [key] as active or inactive. When the last active key goes away and
     * [notifyIdle] is set, every registered idle callback is invoked.
     */
    fun update(
        key: Any,
        keyActive: Boolean,
        notifyIdle: Boolean = true
    ) {
        val wasActive = active
        if (keyActive) {
            activeKeys += key
        } else {
            activeKeys -= key
        }
        active = activeKeys.isNotEmpty()
        // Fires only on the active-to-idle transition; removing a key while already idle notifies
        // nobody.
        if (notifyIdle && wasActive && !active) {
            // Iterates a copy, so a callback may unregister itself or others during notification.
            idleCallbacks.toList().forEach { callback -> callback() }
        }
    }

    fun addIdleCallback(callback: () -> Unit): () -> Unit {
        idleCallbacks += callback
        return { idleCallbacks -= callback }
    }

}
