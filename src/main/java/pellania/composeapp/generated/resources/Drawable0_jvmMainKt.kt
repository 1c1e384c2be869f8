/*
 * Declares one lazily built DrawableResource per bundled image as an extension property on
 * Res.drawable, each pointing at a single file under the shared MD prefix. The id and the file
 * name both come from the property name, and only the path keeps the file extension.
 * _collectJvmMainDrawable0Resources reads every property to fill a map supplied by the caller,
 * keyed by bare name, and that read also runs each lazy initializer the first time. The file-level
 * opt-in lets every declaration here use the internal resource API without its own annotation.
 */
@file:OptIn(InternalResourceApi::class)

package pellania.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix joined to every file path below. It must equal the prefix that Res.readBytes and
 * Res.getUri prepend, or lookups stop matching. For example, "${MD}drawable/logo_256.png" becomes
 * "composeResources/pellania.composeapp.generated.resources/drawable/logo_256.png".
 */
private const val MD: String = "composeResources/pellania.composeapp.generated.resources/"

@delegate:ResourceContentHash(hash = 71761362)
internal val Res.drawable.chan_logo_48: DrawableResource by lazy {
  // The id "drawable:chan_logo_48" adds a type prefix to the property name, while the map key in
  // _collectJvmMainDrawable0Resources is the bare name. The single ResourceItem has an empty
  // qualifier set, so it is the only candidate in every environment, and its path resolves to MD +
  // "drawable/chan_logo_48.png".
  DrawableResource("drawable:chan_logo_48", setOf(
    ResourceItem(setOf(), "${MD}drawable/chan_logo_48.png", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = -1670833351)
internal val Res.drawable.logo_256: DrawableResource by lazy {
  DrawableResource("drawable:logo_256", setOf(
    ResourceItem(setOf(), "${MD}drawable/logo_256.png", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = 1626745850)
internal val Res.drawable.logo_32: DrawableResource by lazy {
  // The id drops the extension, so "drawable:logo_32" names a .ico file, and the format cannot be
  // told from the id alone.
  DrawableResource("drawable:logo_32", setOf(
    ResourceItem(setOf(), "${MD}drawable/logo_32.ico", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = -1767592708)
internal val Res.drawable.logo_48: DrawableResource by lazy {
  DrawableResource("drawable:logo_48", setOf(
    ResourceItem(setOf(), "${MD}drawable/logo_48.ico", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = 1333228669)
internal val Res.drawable.logo_48_mac: DrawableResource by lazy {
  // This follows the same pattern with a .icns file. The object is built on the first read, and
  // the same instance is returned after that.
  DrawableResource("drawable:logo_48_mac", setOf(
    ResourceItem(setOf(), "${MD}drawable/logo_48_mac.icns", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = 1770899337)
internal val Res.drawable.mac_close_32: DrawableResource by lazy {
  DrawableResource("drawable:mac_close_32", setOf(
    ResourceItem(setOf(), "${MD}drawable/mac_close_32.png", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = 1507851504)
internal val Res.drawable.mac_close_hov_32: DrawableResource by lazy {
  DrawableResource("drawable:mac_close_hov_32", setOf(
    ResourceItem(setOf(), "${MD}drawable/mac_close_hov_32.png", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = 701544830)
internal val Res.drawable.mac_maximize_32: DrawableResource by lazy {
  DrawableResource("drawable:mac_maximize_32", setOf(
    ResourceItem(setOf(), "${MD}drawable/mac_maximize_32.png", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = -2045206382)
internal val Res.drawable.mac_maximize_hov_32: DrawableResource by lazy {
  DrawableResource("drawable:mac_maximize_hov_32", setOf(
    ResourceItem(setOf(), "${MD}drawable/mac_maximize_hov_32.png", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = 2027222829)
internal val Res.drawable.mac_minimize_32: DrawableResource by lazy {
  DrawableResource("drawable:mac_minimize_32", setOf(
    ResourceItem(setOf(), "${MD}drawable/mac_minimize_32.png", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = -1721373648)
internal val Res.drawable.mac_minimize_hov_32: DrawableResource by lazy {
  DrawableResource("drawable:mac_minimize_hov_32", setOf(
    ResourceItem(setOf(), "${MD}drawable/mac_minimize_hov_32.png", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = 1239616437)
internal val Res.drawable.mac_restore_hov_32: DrawableResource by lazy {
  DrawableResource("drawable:mac_restore_hov_32", setOf(
    ResourceItem(setOf(), "${MD}drawable/mac_restore_hov_32.png", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = 1192048179)
internal val Res.drawable.windows_close_32: DrawableResource by lazy {
  DrawableResource("drawable:windows_close_32", setOf(
    ResourceItem(setOf(), "${MD}drawable/windows_close_32.png", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = -1140385742)
internal val Res.drawable.windows_close_hov_32: DrawableResource by lazy {
  DrawableResource("drawable:windows_close_hov_32", setOf(
    ResourceItem(setOf(), "${MD}drawable/windows_close_hov_32.png", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = -1317484997)
internal val Res.drawable.windows_maximize_32: DrawableResource by lazy {
  DrawableResource("drawable:windows_maximize_32", setOf(
    ResourceItem(setOf(), "${MD}drawable/windows_maximize_32.png", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = -1975236899)
internal val Res.drawable.windows_minimize_32: DrawableResource by lazy {
  DrawableResource("drawable:windows_minimize_32", setOf(
    ResourceItem(setOf(), "${MD}drawable/windows_minimize_32.png", -1, -1),
  ))
}

@delegate:ResourceContentHash(hash = 1645143565)
internal val Res.drawable.windows_restore_32: DrawableResource by lazy {
  DrawableResource("drawable:windows_restore_32", setOf(
    ResourceItem(setOf(), "${MD}drawable/windows_restore_32.png", -1, -1),
  ))
}

/**
 * Adds all seventeen drawables to map under their bare names. If map already holds one of these
 * keys, put replaces the old value. Reading each property here triggers its lazy block on first
 * access, so the first call builds one DrawableResource per entry.
 */
@InternalResourceApi
internal fun _collectJvmMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("chan_logo_48", Res.drawable.chan_logo_48)
  map.put("logo_256", Res.drawable.logo_256)
  map.put("logo_32", Res.drawable.logo_32)
  map.put("logo_48", Res.drawable.logo_48)
  map.put("logo_48_mac", Res.drawable.logo_48_mac)
  map.put("mac_close_32", Res.drawable.mac_close_32)
  map.put("mac_close_hov_32", Res.drawable.mac_close_hov_32)
  map.put("mac_maximize_32", Res.drawable.mac_maximize_32)
  map.put("mac_maximize_hov_32", Res.drawable.mac_maximize_hov_32)
  map.put("mac_minimize_32", Res.drawable.mac_minimize_32)
  map.put("mac_minimize_hov_32", Res.drawable.mac_minimize_hov_32)
  map.put("mac_restore_hov_32", Res.drawable.mac_restore_hov_32)
  map.put("windows_close_32", Res.drawable.windows_close_32)
  map.put("windows_close_hov_32", Res.drawable.windows_close_hov_32)
  map.put("windows_maximize_32", Res.drawable.windows_maximize_32)
  map.put("windows_minimize_32", Res.drawable.windows_minimize_32)
  map.put("windows_restore_32", Res.drawable.windows_restore_32)
}
