package app.chan.client.mobile

/**
 * Every flag returns false; isFeatureThree gates the mask modifier.
 */
fun isFeatureOne(): Boolean = false

fun isFeatureTwo(): Boolean = false

fun isFeatureThree(): Boolean = false

/** The desktop program never runs in a mobile browser. */
fun isMobileBrowser(): Boolean = false
