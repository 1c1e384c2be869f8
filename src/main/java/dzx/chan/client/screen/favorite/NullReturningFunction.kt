/*
 * A single shared function that maps every input to null, ignoring its argument.
 */
package dzx.chan.client.screen.favorite

object NullReturningFunction : (Any?) -> Any? {
    fun mapToNull(value: Any?): Any? = null

    override fun invoke(p1: Any?): Any? = mapToNull(p1)
}
