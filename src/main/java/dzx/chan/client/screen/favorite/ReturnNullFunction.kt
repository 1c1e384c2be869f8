/*
 * A single-argument function that ignores its input and always returns null.
 */
package dzx.chan.client.screen.favorite

object ReturnNullFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
