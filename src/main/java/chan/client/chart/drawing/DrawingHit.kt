package chan.client.chart.drawing

/** 哪张图形、抓住哪个锚点（handle 索引）、到指针的距离。 */
data class DrawingHit(val drawing: ChartDrawing, val handle: Int, val distance: Float)
