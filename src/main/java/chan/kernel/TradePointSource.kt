/*
 * Two-value enum marking whether a trade point comes from a pen or a segment.
 */
package chan.kernel

enum class TradePointSource {
    PEN,
    SEGMENT
}
