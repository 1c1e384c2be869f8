/*
 * Downloads an update installer into a fresh temporary directory and returns the finished file.
 * The body is streamed into a .part file and checked against the declared Content-Length. Only
 * then is it atomically renamed to the final name, so the returned path never points at a partial
 * download.
 */
@file:JvmName("UpdateDownloader")

package app.chan.client

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale

object UpdateDownloader {
fun download(downloadUrl: URI, version: String, packageType: String): File {
    // Only http or https URLs and dmg, msi or exe packages pass, and anything else throws
    // IllegalArgumentException.
    require(downloadUrl.scheme?.lowercase(Locale.ROOT) in setOf("http", "https"))
    require(packageType in setOf("dmg", "msi", "exe"))

    val directory = Files.createTempDirectory("chan-client-update-").toFile()
    // Any character other than a letter, digit, dot, underscore or hyphen becomes an underscore,
    // so version 1.2/3 with dmg gives chan-client-1.2_3.dmg.
    val fileName = "chan-client-${version.replace(Regex("[^A-Za-z0-9._-]"), "_")}.$packageType"
    val destination = File(directory, fileName)
    val partialFile = File(directory, "$fileName.part")
    val connection = downloadUrl.toURL().openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = true
    connection.connectTimeout = 15_000
    connection.readTimeout = 120_000
    connection.setRequestProperty("User-Agent", "chan-client-updater/${Environment.appVersion}")

    try {
        // Any status other than 200 throws before the body is read.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IllegalStateException("下载安装包失败，HTTP 状态码：${connection.responseCode}")
        }
        val expectedLength = connection.contentLengthLong

        val actualLength = connection.inputStream.use { input ->
            Files.copy(input, partialFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }

        // 内容长度未知时只要求非空，否则必须与声明的长度一致
        if (actualLength <= 0 || (expectedLength >= 0 && actualLength != expectedLength)) {
            throw IllegalStateException("安装包下载不完整")
        }
        Files.move(partialFile.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
        return destination
    } finally {
        connection.disconnect()
        // After a successful move the .part file no longer exists, so this delete only removes
        // what a failed download left behind.
        partialFile.delete()
    }
}
}
