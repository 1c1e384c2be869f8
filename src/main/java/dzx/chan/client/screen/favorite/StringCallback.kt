/*
 * Binds fixed text to a String callback and exposes the pair as a no-argument function.
 */
package dzx.chan.client.screen.favorite

class StringCallback(
    private val callback: (String) -> Unit,
    private val text: String
) : () -> Unit {
    fun invokeCallback() {
        callback(text)
    }

    override fun invoke() {
        invokeCallback()
    }
}
