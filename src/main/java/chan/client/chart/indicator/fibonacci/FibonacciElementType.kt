package chan.client.chart.indicator.fibonacci

import kotlinx.serialization.Serializable

// Which Chan element anchors the Fibonacci levels (PrimaryChart picks pens or segments).
@Serializable
enum class FibonacciElementType { PEN, SEGMENT }
