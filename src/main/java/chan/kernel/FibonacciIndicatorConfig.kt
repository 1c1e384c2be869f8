/*
 * Immutable Fibonacci indicator settings, whose element type defaults to pens.
 */
package chan.kernel

data class FibonacciIndicatorConfig(
    val elementType: ElementType = ElementType.PEN
)
