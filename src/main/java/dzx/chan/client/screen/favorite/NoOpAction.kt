package dzx.chan.client.screen.favorite

/**
 * Does nothing; passed where a completion callback is required.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
