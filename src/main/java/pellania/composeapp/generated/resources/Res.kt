/*
 * Supplies the shared path prefix for raw byte reads and URIs. Its empty nested objects serve as
 * receivers for generated extension properties such as Res.drawable.logo_256.
 */
package pellania.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
object Res {
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/pellania.composeapp.generated.resources/" + path)

  public fun getUri(path: String): String =
    getResourceUri("composeResources/pellania.composeapp.generated.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
