package chan.client.alert

object AlertCountParser {
// Maps a buzz-count code (1b/2b/3b or 1s/2s/3s, case- and whitespace-insensitive) to its count;
// any other string yields null.
fun parseCount(s: String): Int? = when (s.trim().uppercase()) {
    "1B", "1S" -> 1
    "2B", "2S" -> 2
    "3B", "3S" -> 3
    else -> null
}
}
