package chan.client.alert

interface AlertPlayer {
    // Prepares the audio output.
    fun start()

    fun setMuted(muted: Boolean)

    // Plays `count` buzzes and reports whether they could be played.
    suspend fun playAlert(count: Int): PlayResult

    fun stop()
}
