/*
 * Holds a load status as one of three plain enum values.
 */
package dzx.chan.client.screen.favorite

internal enum class LoadState {
    NONE,
    LOADING,
    EMPTY
}
