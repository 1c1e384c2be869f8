package chan.client.chart.drawing

/** 绘图归属身份：账户 + epoch。 */
data class DrawingIdentity(val account: String, val epoch: Long)
