/*
 * Function object that ignores its argument and always returns null.
 */
package dzx.chan.client.userinfo

object DiscardFunction : (Any?) -> Nothing? {
    fun discard(item: Any?): Nothing? = null

    override fun invoke(item: Any?): Nothing? = discard(item)
}
