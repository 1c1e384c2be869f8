package app.chan.client

interface FileStorage {
    suspend fun isAvailable(): Boolean
    fun exists(path: String): Boolean

    /** Whether a file at [path] can be read (unlike [exists], which is true for a folder too). */
    suspend fun existsInternal(path: String): Boolean = readText(path) != null
    suspend fun readText(path: String): String?
    suspend fun writeText(
        path: String,
        text: String,
    )

    /**
     * Defaults to UNAVAILABLE, so a storage that does not override this never reports a write as
     * applied.
     */
    suspend fun compareAndSet(
        path: String,
        expected: String?,
        value: String,
    ): CasResult = CasResult.UNAVAILABLE

    suspend fun deleteDirectoryInternal(path: String): Boolean
    suspend fun deleteDirectory(path: String): Boolean = deleteDirectoryInternal(path)
}
