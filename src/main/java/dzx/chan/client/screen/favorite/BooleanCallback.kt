/*
 * Adapts a no-argument action into a Boolean callback that ignores the value.
 */
package dzx.chan.client.screen.favorite

private class BooleanCallback(
    private val action: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        action()
    }
}
