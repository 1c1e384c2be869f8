/*
 * Four navigation steps; delta gives the direction, −1 back, +1 forward.
 */
package dzx.chan.client.screen.favorite

enum class NavStep(val delta: Int) { PREVIOUS_SECURITY(-1), NEXT_SECURITY(1), PREVIOUS_PERIOD(-1), NEXT_PERIOD(1) }
