/*
 * Holds one Kermit root logger tagged "chan" that writes through a single timestamped
 * CommonWriter. Its minimum severity is Debug when Environment.current.isSecure and Info
 * otherwise, chosen once when the object initializes.
 */
package app.chan.client.util

import app.chan.client.Environment
import co.touchlab.kermit.CommonWriter
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import co.touchlab.kermit.StaticConfig

object LogHolder {
    val instance get() = this
    private val writer = CommonWriter(TimestampFormatter())
    private val debugConfig = StaticConfig(
        minSeverity = Severity.Debug,
        logWriterList = listOf(writer),
    )
    private val infoConfig = StaticConfig(
        minSeverity = Severity.Info,
        logWriterList = listOf(writer),
    )
    private val rootLogger = Logger(
        if (Environment.current.isSecure) debugConfig else infoConfig,
        "chan",
    )

    /**
     * The tagged logger keeps the root logger's config and writer.
     */
    fun logger(tag: String): Logger {
        return rootLogger.withTag(tag)
    }

    // the other names callers read it under
    val factory get() = this
    val loggerFactory get() = this
    /**
     * Both this property and loggerFactory would compile to getLoggerFactory on the JVM, so the
     * JvmName keeps them apart.
     */
    @get:JvmName("loggerFactoryUpper") val LoggerFactory get() = this
    val log: Logger get() = rootLogger
    fun log(tag: String): Logger = logger(tag)
    fun create(tag: String): Logger = logger(tag)
    fun createLogger(tag: String): Logger = logger(tag)
    fun loggerFor(tag: String): Logger = logger(tag)
    fun loggerChart(tag: String): Logger = logger(tag)
    fun withTag(tag: String): Logger = logger(tag)
}
