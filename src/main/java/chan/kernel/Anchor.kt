/*
 * Three anchor options, none, top or bottom, with no behavior attached.
 */
package chan.kernel

enum class Anchor {
    NONE,
    TOP,
    BOTTOM
}
