/*
 * Ignores its argument and returns null for every list item.
 */
package dzx.chan.client.userinfo

/**
 * 列表项的默认内容类型：始终为空。
 */
object NullMapper : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
