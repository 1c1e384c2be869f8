/*
 * Function object that ignores its argument and always returns null.
 */
package app.chan.client

object ReturnNullFunction : Function1<Any?, Any?> {
    override fun invoke(it: Any?) = null
}
