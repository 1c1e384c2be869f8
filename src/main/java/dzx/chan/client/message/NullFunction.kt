/*
 * Invoking with any value, null included, ignores the argument and always returns null.
 */
package dzx.chan.client.message

object NullFunction {
    @Suppress("UNUSED_PARAMETER")
    operator fun <T> invoke(value: T?): T? = null
}
