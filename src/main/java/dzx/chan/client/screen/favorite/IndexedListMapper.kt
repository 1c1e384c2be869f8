package dzx.chan.client.screen.favorite

class IndexedListMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * value must be a Number indexing into items, or this throws.
     */
    override fun invoke(value: Any?): Any? = mapper(items[(value as Number).toInt()])
}
