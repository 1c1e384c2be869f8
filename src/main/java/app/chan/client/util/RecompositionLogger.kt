/*
 * Writes a debug-level "recompose <name>" line through the logger named Recomposition, once per
 * call.
 */
package app.chan.client.util

object RecompositionLogger {
    private val logger = LogHolder.logger("Recomposition")

    fun log(name: String) = logger.d { "recompose $name" }
}
