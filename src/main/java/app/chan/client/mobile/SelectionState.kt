/*
 * Three-way state of an item: selected, unselected, or disabled.
 */
package app.chan.client.mobile

enum class SelectionState {
    SELECTED,
    UNSELECTED,
    DISABLED,
}
