package dzx.chan.client.userinfo

/**
 * Each call yields null; an out-of-range index throws instead.
 */
internal class ItemGetter(
    private val items: List<Any?>,
) : (Int) -> Any? {
    fun itemAt(index: Int): Any? {
        // Items carry no content type; the index is only bounds-checked.
        items[index]
        return null
    }

    override fun invoke(index: Int): Any? {
        return itemAt(index)
    }
}
