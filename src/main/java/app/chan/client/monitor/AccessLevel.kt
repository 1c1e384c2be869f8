/*
 * Lists three access states, from login required through membership required to allowed.
 */
package app.chan.client.monitor

enum class AccessLevel {
	LOGIN_REQUIRED,
	MEMBERSHIP_REQUIRED,
	ALLOWED,
}
