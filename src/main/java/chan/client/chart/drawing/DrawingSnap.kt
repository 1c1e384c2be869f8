/*
 * Pairs a price with its on-screen Compose position.
 */
package chan.client.chart.drawing

import androidx.compose.ui.geometry.Offset

data class DrawingSnap(val price: Double, val position: Offset)
