/*
 * Holds an account name paired with its access token as an immutable value.
 */
package chan.client.alert

data class AlertPreferenceSession(
    val account: String,
    val accessToken: String,
)
