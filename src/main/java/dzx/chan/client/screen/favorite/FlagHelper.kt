package dzx.chan.client.screen.favorite

/** Has no effect; the flag is ignored. */
fun applyFlag(flag: Boolean = false) {}
