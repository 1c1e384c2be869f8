/*
 * Wraps a String callback as a Boolean listener that ignores the flag and passes fixed text.
 */
package dzx.chan.client.screen.favorite

class BooleanStringCallback(
    private val callback: (String) -> Unit,
    private val text: String
) : (Boolean) -> Unit {
    fun invokeWithValue(value: Boolean) {
        callback(text)
    }

    override fun invoke(value: Boolean) {
        invokeWithValue(value)
    }
}
