/*
 * Two element kinds, pen and segment, that the Fibonacci indicator config selects between.
 */
package chan.kernel

enum class ElementType {
    PEN,
    SEGMENT
}
