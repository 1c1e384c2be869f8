/*
 * Appends one MACD row per close from three exponential averages. dif is the difPeriod average
 * minus the deaPeriod average, dea averages dif over macdPeriod, and the bar is twice dif minus
 * dea.
 */
package chan.kernel

/**
 * Persistent algorithm state.
 */
internal data class IncrementalMacdState(
    private val fast: ChanEmaState = ChanEmaState(),
    private val slow: ChanEmaState = ChanEmaState(),
    private val signal: ChanEmaState = ChanEmaState(),
    val values: ChanVector<MACDData> = ChanVector.empty(),
) {
    fun update(close: Double, config: MACDIndicatorConfig): IncrementalMacdState {
        // A non-positive period returns the state unchanged and appends nothing.
        if (config.difPeriod <= 0 || config.deaPeriod <= 0 || config.macdPeriod <= 0) return this
        val nextFast = fast.update(close, config.difPeriod)
        val nextSlow = slow.update(close, config.deaPeriod)
        val dif = nextFast.value - nextSlow.value
        val nextSignal = signal.update(dif, config.macdPeriod)
        return IncrementalMacdState(nextFast, nextSlow, nextSignal, values.append(MACDData(dif, nextSignal.value, (dif - nextSignal.value) * 2.0)))
    }
}
