package dzx.chan.client.enum

/**
 * The desktop operating system the program runs on, read from the os.name system property.
 */
enum class DesktopOsType {
    Windows,
    MacOS,
    Linux,
    Unknown;

    companion object {
        val current: DesktopOsType by lazy {
            val os = System.getProperty("os.name").orEmpty().lowercase()
            when {
                os.startsWith("windows") -> Windows
                os.startsWith("mac") -> MacOS
                os.contains("linux") -> Linux
                else -> Unknown
            }
        }
    }
}
