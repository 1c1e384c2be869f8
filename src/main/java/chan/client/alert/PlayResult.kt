/*
 * Outcome that AlertPlayer.playAlert returns after each requested buzz sequence.
 */
package chan.client.alert

enum class PlayResult {
    PLAYED,

    NEEDS_GESTURE,

    UNAVAILABLE,
}
