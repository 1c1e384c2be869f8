/*
 * Gives the environment by reading Environment.Defaults.current anew on each call.
 */
package app.chan.client

object EnvironmentHolder {
private fun currentEnvironment(): Environment = Environment.Defaults.current

fun getEnvironment(): Environment = currentEnvironment()
}
