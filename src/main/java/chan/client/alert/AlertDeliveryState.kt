/*
 * Immutable snapshot of alert delivery: account, saved and pending preferences, load and save
 * progress, and error texts.
 */
package chan.client.alert

data class AlertDeliveryState(
  val account: String? = null,
  val preferences: AlertPreferences = AlertPreferences(),
  val pendingPreferences: AlertPreferences? = null,
  val loading: Boolean = false,
  val saving: Boolean = false,
  val ready: Boolean = false,
  val error: String? = null,
  val soundIssue: String? = null
)
