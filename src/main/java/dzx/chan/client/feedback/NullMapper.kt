/*
 * Singleton function that ignores its argument and always returns null.
 */
package dzx.chan.client.feedback

private object NullMapper : (Any?) -> Nothing? {
    override fun invoke(ignore: Any?): Nothing? = null
}
