/*
 * Holds at most one pending value. hasValue, not null, marks presence, and take returns the value
 * and empties the slot.
 */
package chan.client.chart

class Slot<T> {
    private var value: T? = null
    private var hasValue = false

    fun isSet(): Boolean = hasValue

    fun set(value: T) {
        this.value = value
        hasValue = true
    }

    fun take(): T? {
        if (!hasValue) return null
        val result = value
        clear()
        return result
    }

    fun clear() {
        value = null
        hasValue = false
    }
}
