/*
 * A transform that ignores its argument and returns null for every input.
 */
package app.chan.client.monitor

object ReturnNullFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
