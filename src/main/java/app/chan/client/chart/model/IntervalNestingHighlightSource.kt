/*
 * Names one highlighted chart element by its kind and index, optionally with a child index and an
 * expanded flag.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class IntervalNestingHighlightSource(
    val type: IntervalNestingHighlightType,
    val index: Int,
    val childIndex: Int? = null,
    val expanded: Boolean = false,
)
