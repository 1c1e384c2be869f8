/*
 * Chooses which trade point sources count: ALL admits any source, while PEN and SEGMENT admit only
 * their own.
 */
package chan.kernel

enum class SourceScope {
    ALL,
    PEN,
    SEGMENT;

    fun matches(source: TradePointSource): Boolean {
        return when (this) {
            // Any other source value also passes only under ALL.
            ALL -> true
            PEN -> source == TradePointSource.PEN
            SEGMENT -> source == TradePointSource.SEGMENT
        }
    }
}
