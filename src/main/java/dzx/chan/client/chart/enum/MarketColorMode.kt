/*
 * Serializable market color schemes, each holding colors for rising, falling and unchanged values,
 * and picking one by comparing a value with a base or with zero.
 */
package dzx.chan.client.chart.enum

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
enum class MarketColorMode(
    @Contextual val up: Color,
    @Contextual val down: Color,
    val flat: Color,
) {
    RED_UP(
        up = Color(0xFFFF4747),
        down = Color(0xFF59BC81),
        flat = Color(0xFF6C757D),
    ),
    GREEN_UP(
        up = Color(0xFF59BC81),
        down = Color(0xFFFF4747),
        flat = Color(0xFF6C757D),
    ),
    ;

    /**
     * Compares value with base: value 10.5 against base 10.0 gives up, 9.8 gives down, and an
     * equal value or NaN gives flat.
     */
    fun getColor(
        base: Double,
        value: Double,
    ): Color {
        return when {
            value > base -> up
            value < base -> down
            else -> flat
        }
    }

    /**
     * Sign test on the value as a Double, so any Number type works; zero, including -0.0, and NaN
     * give flat.
     */
    fun getColor(value: Number): Color {
        return when {
            value.toDouble() > 0.0 -> up
            value.toDouble() < 0.0 -> down
            else -> flat
        }
    }
}
