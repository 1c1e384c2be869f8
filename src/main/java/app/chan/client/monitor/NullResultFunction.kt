/*
 * Function object that ignores its argument and always returns null.
 */
package app.chan.client.monitor

internal object NullResultFunction : (Any?) -> Nothing? {
    fun mapToNull(value: Any?): Nothing? = null

    override fun invoke(unused: Any?): Nothing? {
        return mapToNull(unused)
    }
}
