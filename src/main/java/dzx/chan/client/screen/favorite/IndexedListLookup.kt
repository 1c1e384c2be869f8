/*
 * Uses the argument as a Number index into items, then applies mapper.
 */
package dzx.chan.client.screen.favorite

class IndexedListLookup(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = mapper(items[(value as Number).toInt()])
}
