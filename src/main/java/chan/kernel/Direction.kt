/*
 * Three-valued direction: UP, DOWN or FLAT.
 */
package chan.kernel

enum class Direction {
    UP, DOWN, FLAT
}
