package dzx.chan.client.ext.converter

/** true counts as 1, false as 0. */
fun Boolean.boolToInt(): Int = if (this) 1 else 0
