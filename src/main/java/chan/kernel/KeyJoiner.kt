package chan.kernel

object KeyJoiner {
    /** Joins the prefix, the source name and any further parts with "|". */
    fun join(first: String, source: TradePointSource, vararg parts: String): String {
        // Example: with a source named S, join("k", S, "1") gives "k|S|1". With no parts it gives
        // "k|S".
        return listOf(first, source.name).plus(parts).joinToString("|")
    }
}
