/*
 * Takes any single argument, ignores it and always returns null.
 */
package dzx.chan.client.screen.favorite

object NullSinkFunction : Function1<Any?, Nothing?> {
    private fun discard(value: Any?): Nothing? = null

    override operator fun invoke(value: Any?): Nothing? = discard(value)
}
