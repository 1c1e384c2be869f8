package app.chan.client.chart.indicator

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chan.client.chart.model.ChartSharedState
import dzx.chan.client.ext.format.formatNumber as formatPrice
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.window.LocalShortHeight

// Price scale beside the chart: one label per evenly spaced price step, and a vertical
// drag that changes the Y zoom.
@Composable
private fun PriceBar(
    shared: ChartSharedState,
    interactive: Boolean,
    onYZoomChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Y component of the packed zoom value
    val zoom = Float.fromBits(shared.zoom.toInt())
    val indexRange = shared.indexRange
    val bottomMargin = indexRange.priceMargin
    // Like zoom, this float comes from the low 32 bits of the packed value.
    val chartW = Float.fromBits(shared.chartSize.toInt())
    val compactBar = pickPeriod(LocalShortHeight.current, 12, 5)
    val range by remember(shared) {
        derivedStateOf { barPriceRange(chartW, shared, indexRange, bottomMargin) }
    }

    val dragModifier = if (interactive) Modifier.pointerInput(Unit) {
        detectDragGestures { _, drag ->
            if (kotlin.math.abs(drag.y) > 2f) {
                val delta = if (drag.y < 0) 0.05f else -0.05f
                onYZoomChange(zoom + delta)
            }
        }
    } else Modifier

    Box(modifier = modifier.fillMaxSize().then(dragModifier)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pins the first label to the top edge and the last to the bottom.
            for (i in 0 until compactBar) {
                // Label i steps down from the top price to maxValue - range at the bottom. For
                // example, with maxValue 110, range 20 and 5 labels, the labels read 110, 105,
                // 100, 95 and 90. compactBar must be at least 2, or the step divides by zero.
                val price: Double = range.maxValue - (range.range * i / (compactBar - 1))
                MobileCompatibleText(
                    text = price.formatPrice(2),
                    modifier = Modifier.padding(vertical = 1.dp),
                    color = Color(0xFF8B949E),
                    fontSize = 11.sp,
                )
            }
        }
    }
}
