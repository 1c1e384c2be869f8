/*
 * A shared no-argument callback that does nothing when invoked.
 */
package dzx.chan.client.screen.favorite

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
