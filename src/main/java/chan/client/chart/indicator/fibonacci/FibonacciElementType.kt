package chan.client.chart.indicator.fibonacci

import kotlinx.serialization.Serializable

/** The Chan element whose last swing the Fibonacci levels are drawn over. */
@Serializable
enum class FibonacciElementType {
    PEN,
    SEGMENT,
}
