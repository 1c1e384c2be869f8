/*
 * Singleton function that ignores its argument and always returns null.
 */
package chan.client.chart

internal object NullMapper : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
