/*
 * Playback speeds, each a display label and delay in milliseconds.
 */
package quant.chan.client.screen.backtest

enum class BacktestPlaybackSpeed(val label: String, val delayMillis: Long) {
    DEFAULT("默认", 25),
    SLOW("慢速", 120),
    FAST("快速", 8),
    TURBO("极速", 1),
}
